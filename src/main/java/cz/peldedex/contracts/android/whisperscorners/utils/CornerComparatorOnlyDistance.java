/*
 * Sorts corners by distance alone using Corner.compareToOnlyDistance, with the user's location
 * read from the application on each comparison. When no location is known, every pair compares
 * equal, so a stable sort keeps the input order unchanged.
 */
package cz.peldedex.contracts.android.whisperscorners.utils;

import com.google.android.gms.maps.model.LatLng;

import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;

import java.util.Comparator;

public class CornerComparatorOnlyDistance implements Comparator<Corner> {

	private WhispersApplication whispersApplication = null;
	private LatLng userLocation = null;

	public CornerComparatorOnlyDistance(WhispersApplication whispersApplication) {
		this.whispersApplication = whispersApplication;
	}
	
	@Override
	public int compare(Corner corner1, Corner corner2) {
		
		int result = 0;
		
		if (this.whispersApplication.getUserLocation() != null) {
			
			// The location is read again on every compare, so it can change partway through a
			// sort.
			userLocation = new LatLng(this.whispersApplication.getUserLocation().getLatitude(), this.whispersApplication.getUserLocation().getLongitude());
			result = corner1.compareToOnlyDistance(userLocation, corner2);
		}
		
		return result;
	}

}
