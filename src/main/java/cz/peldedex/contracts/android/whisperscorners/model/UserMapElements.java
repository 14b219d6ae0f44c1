/*
 * Groups a map Marker and two Circles with the MarkerOptions and CircleOptions builders for them.
 * Each options getter creates an empty builder on first use and then keeps returning that same
 * object, so callers can configure it in place. empty clears all six references at once, so the
 * next getter calls start from fresh builders.
 */
package cz.peldedex.contracts.android.whisperscorners.model;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class UserMapElements {

    private Marker marker;
    private Circle nearbyCircle;
    private Circle farestCircle;

    private MarkerOptions markerOptions;
    private CircleOptions circleOptions;
    private CircleOptions farestCircleOptions;

    public UserMapElements() {

    }

    /**
     * The options fields stay null here and are created lazily by their getters.
     */
    public UserMapElements(Marker marker, Circle nearbyCircle, Circle farestCircle) {
        this.marker = marker;
        this.nearbyCircle = nearbyCircle;
        this.farestCircle = farestCircle;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Circle getNearbyCircle() {
        return nearbyCircle;
    }

    public void setNearbyCircle(Circle nearbyCircle) {
        this.nearbyCircle = nearbyCircle;
    }

    public Circle getFarestCircle() {
        return farestCircle;
    }

    public void setFarestCircle(Circle farestCircle) {
        this.farestCircle = farestCircle;
    }

    /**
     * Never returns null: a null field, including after empty or setMarkerOptions(null), is
     * replaced by a new MarkerOptions that is kept for later calls.
     */
    public MarkerOptions getMarkerOptions() {
        if (markerOptions == null) {
            markerOptions = new MarkerOptions();
        }

        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    public CircleOptions getCircleOptions() {
        if (circleOptions == null) {
            circleOptions = new CircleOptions();
        }

        return circleOptions;
    }

    public void setCircleOptions(CircleOptions circleOptions) {
        this.circleOptions = circleOptions;
    }


    public CircleOptions getFarestCircleOptions() {
        if (farestCircleOptions == null) {
            farestCircleOptions = new CircleOptions();
        }

        return farestCircleOptions;
    }

    public void setFarestCircleOptions(CircleOptions farestCircleOptions) {
        this.farestCircleOptions = farestCircleOptions;
    }

    /**
     * Only drops the references; no method is called on the held Marker or Circles.
     */
    public void empty() {
        circleOptions = null;
        markerOptions = null;
        nearbyCircle = null;
        marker = null;
        farestCircle = null;
        farestCircleOptions = null;
    }
}
