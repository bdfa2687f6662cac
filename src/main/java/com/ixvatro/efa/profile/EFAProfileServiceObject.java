package com.ixvatro.efa.profile;

/**
 * A service (line) monitored for push notifications in the user's server profile. Cached as JSON
 * in the app preferences, so the field names are part of the stored form.
 */
public class EFAProfileServiceObject {

	public int efaId;
	public int profileId;
	public int usage;
	public String serviceId;

	public static EFAProfileServiceObject create() {
		return new EFAProfileServiceObject();
	}
}
