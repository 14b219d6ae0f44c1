package cz.peldedex.contracts.android.whisperscorners.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {

	/**
	 * True when either the GPS or the network provider is on.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Distance between the two points in metres.
	 */
	public static float distanceBetween(LatLng from, LatLng to) {
		float[] distance = new float[3];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, distance);
		return distance[0];
	}
}
