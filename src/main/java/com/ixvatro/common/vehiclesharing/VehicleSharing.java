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

	/**
	 * A manager for the provider of the type. Each booking overlay makes its own; they share the
	 * sign-in. Trips name their provider by type too ("mobisys" for a shared car leg), so a
	 * manager is made for any type.
	 */
	public static IVehicleSharingManager createVehicleSharingManagerForType(String type) {
		return new VehicleSharingManager(type);
	}
}
