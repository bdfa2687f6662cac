package com.ixvatro.efa.profile;

import com.google.gson.Gson;

/**
 * The user's account at the profile (push notification) server, kept as JSON in the app
 * preferences; the field names are part of the stored form.
 */
public class EFAUserProfile {

	public String username;
	public String password;
	public String deviceToken;
	public String base64Authentication;
	public int profileId;

	public static EFAUserProfile create() {
		return new EFAUserProfile();
	}

	/**
	 * The profile stored by {@link #serialize()}.
	 */
	public static EFAUserProfile create(String json) {
		return new Gson().fromJson(json, EFAUserProfile.class);
	}

	public String serialize() {
		return new Gson().toJson(this);
	}
}
