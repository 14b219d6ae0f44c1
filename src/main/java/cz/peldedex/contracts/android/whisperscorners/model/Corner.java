/*
 * Holds one corner's data and adds the comparisons used to order corners around a user position.
 * Both comparators measure the straight-line distance in metres from a given LatLng with
 * Location.distanceBetween. compareTo also ranks unlocked and favorite corners ahead of the
 * others, while compareToOnlyDistance uses distance alone. Identity is the numeric id only: equals
 * and hashCode ignore every other field, including the Marker attached after construction.
 */
package cz.peldedex.contracts.android.whisperscorners.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class Corner {

    public static final String CORNER = "WhispersCorners.model.Corner";

    private int id;
    private String name;
    private LatLng location;
    private int state;
    private User sponsor;
    private String sponsorLink;
    private String sponsorText;
    private ArrayList<Whisp> whisps;
    private boolean unlocked;
    private boolean favorite;
    private boolean newContent;
    private Owner owner;

    private Marker marker;

    /**
     * Leaves every field at its default, so whisps, owner and location stay null until set.
     */
    public Corner() {  }

    /**
     * Sets every field except marker, which is attached later through setMarker; the whisps list
     * is stored by reference.
     */
    public Corner(int id, String name, LatLng location, int state, User sponsor, String sponsorLink, String sponsorText,
                  boolean unlocked, boolean favorite, boolean newContent, Owner owner, ArrayList<Whisp> whisps) {
        super();
        this.id = id;
        this.name = name;
        this.location = location;
        this.state = state;
        this.sponsor = sponsor;
        this.sponsorLink = sponsorLink;
        this.unlocked = unlocked;
        this.favorite = favorite;
        this.newContent = newContent;
        this.whisps = whisps;
        this.sponsorText = sponsorText;
        this.owner = owner;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public User getSponsor() {
        return sponsor;
    }

    public void setSponsor(User sponsor) {
        this.sponsor = sponsor;
    }

    public String getSponsorLink() {
        return sponsorLink;
    }

    public void setSponsorLink(String sponsorLink) {
        this.sponsorLink = sponsorLink;
    }

    public ArrayList<Whisp> getWhisps() {
        return whisps;
    }

    public void setWhisps(ArrayList<Whisp> whisps) {
        this.whisps = whisps;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isNewContent() {
        return newContent;
    }

    public void setNewContent(boolean newContent) {
        this.newContent = newContent;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getSponsorText() {
        return sponsorText;
    }

    public void setSponsorText(String sponsorText) {
        this.sponsorText = sponsorText;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    /**
     * Compares case-insensitively with default-locale lowercasing; nick, owner and the owner's
     * nick must all be non-null, or a NullPointerException is thrown.
     */
    public boolean isOwned(String nick) {
        return nick.toLowerCase().equals(getOwner().getNick().toLowerCase());
    }

    /**
     * Returns metres from userLocation to this corner, or the fixed value 10000 when userLocation
     * is null; location must be set. The provider string only labels the temporary Location.
     */
    public float distanceToUser(Location userLocation) {
        Location cornerLocation = new Location("dummy");
        cornerLocation.setLatitude(location.latitude);
        cornerLocation.setLongitude(location.longitude);
        if (userLocation != null) {
            return userLocation.distanceTo(cornerLocation);
        } else {
            return 10000;
        }
    }

    /**
     * Orders by distance alone, returning 1 when this corner is farther and 0 for equal
     * distances.
     */
    public int compareToOnlyDistance(LatLng userLocation, Corner anotherObject) {
        final int AFTER = 1;
        final int BEFORE = -1;

        // corner locations:
        // this corner and anotherObject
        LatLng cornerLocation1 = this.getLocation();
        LatLng cornerLocation2 = anotherObject.getLocation();
        // distanceBetween writes the distance in metres to index 0 and bearings to indexes 1 and
        // 2; only index 0 is read.
        float[] thisCornerDistance = new float[3];
        Location.distanceBetween(userLocation.latitude, userLocation.longitude,
                cornerLocation1.latitude, cornerLocation1.longitude, thisCornerDistance);
        float[] anotherCornerDistance = new float[3];
        Location.distanceBetween(userLocation.latitude, userLocation.longitude,
                cornerLocation2.latitude, cornerLocation2.longitude, anotherCornerDistance);
        if (thisCornerDistance[0] > anotherCornerDistance[0]) {
            return AFTER;
        } else if (thisCornerDistance[0] < anotherCornerDistance[0]) {
            return BEFORE;
        }
        return 0;
    }

    /**
     * Ranks by one int score per corner: start at 100,000,000, subtract 100,000,000 if unlocked
     * and 10,000,000 if favorite, then add the distance truncated to whole metres. For example, an
     * unlocked non-favorite at 500 m scores 500 and a locked favorite at 20 m scores 90,000,020,
     * so the unlocked one sorts first despite being farther. The groups stay separate only while
     * distances are under 10,000,000 m.
     */
    public int compareTo(LatLng userLocation, Corner anotherObject) {
        final int AFTER = 1;
        final int BEFORE = -1;

        // corner locations:
        // this corner and anotherObject
        LatLng cornerLocation1 = this.getLocation();
        LatLng cornerLocation2 = anotherObject.getLocation();
        int thisCornerIntDistance = 100000000;
        int anotherCornerIntDistance = 100000000;
        if (this.isUnlocked()) {
            thisCornerIntDistance = thisCornerIntDistance - 100000000;
        }

        if (anotherObject.isUnlocked()) {
            anotherCornerIntDistance = anotherCornerIntDistance - 100000000;
        }

        // An unlocked favorite reaches -10,000,000 before distance is added, which places it ahead
        // of every other group.
        if (this.isFavorite()) {
            thisCornerIntDistance = thisCornerIntDistance - 10000000;
        }

        if (anotherObject.isFavorite()) {
            anotherCornerIntDistance = anotherCornerIntDistance - 10000000;
        }

        float[] thisCornerDistance = new float[3];
        Location.distanceBetween(userLocation.latitude, userLocation.longitude,
                cornerLocation1.latitude, cornerLocation1.longitude, thisCornerDistance);
        float[] anotherCornerDistance = new float[3];
        Location.distanceBetween(userLocation.latitude, userLocation.longitude,
                cornerLocation2.latitude, cornerLocation2.longitude, anotherCornerDistance);

        // The cast truncates, so 12.3 m and 12.9 m both become 12 and tie.
        thisCornerIntDistance = thisCornerIntDistance + (int) thisCornerDistance[0];
        anotherCornerIntDistance = anotherCornerIntDistance + (int) anotherCornerDistance[0];

        // Ties return 0, the same as compareToOnlyDistance.
        if (thisCornerIntDistance > anotherCornerIntDistance) {
            return AFTER;
        } else if (thisCornerIntDistance < anotherCornerIntDistance) {
            return BEFORE;
        }
        return 0;
    }

    @Override
    public boolean equals(Object another) {
        // Using getClass equality instead of instanceof means an instance of a subclass never
        // equals a Corner with the same id.
        if (another != null && another.getClass() == this.getClass()
                && ((Corner)another).getId() == this.getId()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals, which also depends on id alone; changing the id of a corner held in a
        // hash-based collection makes it unfindable there.
        return this.getId();
    }
}
