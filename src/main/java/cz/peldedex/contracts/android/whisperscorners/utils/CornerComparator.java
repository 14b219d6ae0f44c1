/*
 * Sorts corners relative to the user's current location using Corner.compareTo, reading that
 * location from the application afresh on each comparison. With no location known, every pair
 * compares equal, so a stable sort leaves the list in its input order.
 */
package cz.peldedex.contracts.android.whisperscorners.utils;

import com.google.android.gms.maps.model.LatLng;

import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;

import java.util.Comparator;

public class CornerComparator implements Comparator<Corner> {

	private WhispersApplication whispersApplication = null;
	private LatLng userLocation = null;

	public CornerComparator(WhispersApplication whispersApplication) {
		this.whispersApplication = whispersApplication;
	}
	
	@Override
	public int compare(Corner corner1, Corner corner2) {
		
		int result = 0;
		
		if (this.whispersApplication.getUserLocation() != null) {
			
			// A new LatLng is built on every call and stored in a field, so the same comparator
			// instance shared across threads shares that field.
			userLocation = new LatLng(this.whispersApplication.getUserLocation().getLatitude(), this.whispersApplication.getUserLocation().getLongitude());
			result = corner1.compareTo(userLocation, corner2);
		}
		
		return result;
	}

}
