package com.ixvatro.common.vehiclesharing;

import com.ixvatro.common.util.AppConfig;

/**
 * The vehicle-sharing providers the app offers, as AppConfig.VehicleSharingProviders lists them
 * by provider type (the type of the places where their vehicles stand).
 */
public class VehicleSharing {

	/**
	 * Whether vehicles at a place of this type can be booked in the app.
	 */
	public static boolean hasVehicleSharingManagerForType(String type) {
		return AppConfig.getInstance().VehicleSharingProviders.containsKey(type);
	}
}
