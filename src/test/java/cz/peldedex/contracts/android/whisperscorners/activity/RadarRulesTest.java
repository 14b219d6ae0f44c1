/*
 * Calls the application's and RadarActivity's methods directly on hand-built corners placed due
 * north of the test fix, instead of going through the list or the server. Before each test bob
 * logs in and a radar opened with MY_CORNERS true is built. Its requestCorners and
 * addCornersToMemoryAndMap are then called with the app, its map and an adapter over the app's
 * corner list, and their effects are read back from the app and the map.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import cz.peldedex.contracts.android.whisperscorners.HostTest;
import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.adapter.CornersListAdapter;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.Owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the radar rests on: the two orders of the list, the distance with no fix, when
 * corners are fetched again, and which fetched corners go into memory and onto the map.
 */
public class RadarRulesTest extends HostTest {

    private RadarActivity myCornersRadar;

    @Before
    public void openMyCornersRadar() throws Exception {
        logIn("bob", "secret2");
        myCornersRadar = Robolectric.buildActivity(RadarActivity.class,
                new Intent(app, RadarActivity.class).putExtra(RadarActivity.MY_CORNERS, true)).setup().get();
    }

    /**
     * Places the corner north degrees of latitude above the test fix on the same longitude, named
     * after its id and owned by the given nick; each 0.0001° is roughly 11 m.
     */
    private static Corner corner(int id, double north, String owner, boolean unlocked, boolean favorite, boolean newContent) {
        return new Corner(id, "corner " + id, new LatLng(LAT + north, LNG), 1, null, "", "", unlocked, favorite,
                newContent, new Owner(9, owner, owner + "@example.com", "user"), null);
    }

    @Test
    public void myCornersSortUnlockedThenFavoriteThenNearerAndNearbyByDistanceAlone() {
        // With the fix at LAT, LNG the distances are about 11 m for near and twin, 22 m for
        // nearFavorite, 1.1 km for farFavorite and 2.2 km for farthestUnlocked.
        app.setUserLocation(fix(LAT, LNG));
        Corner near = corner(1, 0.0001, "alice", false, false, false);
        Corner farFavorite = corner(2, 0.01, "alice", false, true, false);
        Corner farthestUnlocked = corner(3, 0.02, "alice", true, false, false);
        Corner nearFavorite = corner(4, 0.0002, "alice", false, true, false);
        // the twin stands where near does; equal corners keep their order
        Corner twin = corner(5, 0.0001, "alice", false, false, false);
        app.getCorners().addAll(Arrays.asList(near, twin, farFavorite, farthestUnlocked, nearFavorite));

        app.sortCorners(null);
        // In the my-corners order the unlocked corner leads though it is farthest, then the
        // favorites nearer first, then the rest; twin stays behind near because their distances
        // tie.
        assertEquals(Arrays.asList(farthestUnlocked, nearFavorite, farFavorite, near, twin), app.getCorners());

        // a nearby radar in the foreground chooses the other order; its start forgets the fix
        Robolectric.buildActivity(RadarActivity.class).setup();
        // The nearby radar's start dropped the fix, so it is set again before sorting.
        app.setUserLocation(fix(LAT, LNG));
        app.clearCorners();
        app.getCorners().addAll(Arrays.asList(farthestUnlocked, nearFavorite, farFavorite, near, twin));
        app.sortCorners(null);
        // Nearby ignores favorite and unlocked and sorts by distance alone: 11, 11 and 22 m, then
        // 1.1 and 2.2 km.
        assertEquals(Arrays.asList(near, twin, nearFavorite, farFavorite, farthestUnlocked), app.getCorners());
        // With no location passed, distanceToUser gives 10000.
        assertEquals(10000, near.distanceToUser(null), 0);
    }

    @Test
    public void cornersAreFetchedWhenNoneAreHeldOrTheThresholdHasPassed() {
        // Times are whole seconds, the unit lastCornersUpdate is compared in.
        long now = System.currentTimeMillis() / 1000;
        app.getCorners().add(corner(1, 0, "alice", false, false, false));

        // Corners are held and the last fetch was 5 s ago, so nothing is fetched and the time
        // stays.
        app.setLastCornersUpdate(now - 5);
        myCornersRadar.requestCorners(app, fix(LAT, LNG));
        assertEquals(now - 5, app.getLastCornersUpdate());

        app.setLastCornersUpdate(now - 20);
        // Twenty seconds is past the threshold, but without a fix nothing is fetched.
        myCornersRadar.requestCorners(app, null);
        assertEquals(now - 20, app.getLastCornersUpdate());
        // With a fix the fetch runs and stamps the time anew, so the threshold lies between 5 and
        // 20 s.
        myCornersRadar.requestCorners(app, fix(LAT, LNG));
        assertTrue(app.getLastCornersUpdate() >= now);

        app.setLastCornersUpdate(now - 5);
        // An empty list is fetched regardless of its 5 s age.
        app.clearCorners();
        myCornersRadar.requestCorners(app, fix(LAT, LNG));
        assertTrue(app.getLastCornersUpdate() >= now);
    }

    @Test
    public void myCornersKeepOwnedFavoriteOrUnlockedAndKnownCornersTakeNewContent() {
        // The adapter wraps the app's own list, the one addCornersToMemoryAndMap fills.
        CornersListAdapter adapter = new CornersListAdapter(myCornersRadar, R.layout.corners_list_item, app.getCorners());
        // Owner BOB against the logged-in bob: ownership is matched regardless of case.
        Corner owned = corner(1, 0, "BOB", false, false, false);
        Corner favorite = corner(2, 0, "alice", false, true, false);
        Corner unlocked = corner(3, 0, "alice", true, false, false);
        Corner other = corner(4, 0, "alice", false, false, false);

        myCornersRadar.addCornersToMemoryAndMap(app, myCornersRadar.getMap(), adapter,
                new ArrayList<>(Arrays.asList(owned, favorite, unlocked, other)), true);
        // other is neither owned, favorite nor unlocked, so it stays out of both memory and map.
        assertEquals(Arrays.asList(owned, favorite, unlocked), app.getCorners());
        assertEquals(3, myCornersRadar.getMap().getMarkers().size());

        // Corner 2 arrives again with new content: the held corner is updated in place, with no
        // fourth entry, its flag set and its marker recoloured.
        myCornersRadar.addCornersToMemoryAndMap(app, myCornersRadar.getMap(), adapter,
                new ArrayList<>(Arrays.asList(corner(2, 0, "alice", false, true, true))), true);
        assertEquals(3, app.getCorners().size());
        assertTrue(favorite.isNewContent());
        assertEquals(colour(R.drawable.pin_new_content), centreColour(favorite.getMarker()));
    }
}
