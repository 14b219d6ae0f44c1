/*
 * Drives the radar and new-corner screens under Robolectric and checks both what they show and
 * what the in-process server holds afterwards, read back with backend.call and the user's saved
 * token. openRadarList and openNewCorner start a radar and wait until the app holds four corners.
 * openRadarList also stores the activity and its ListView in the radar and list fields, which
 * row() reads, so it must run first. Clicks whose effects arrive later are followed by await,
 * awaitToast or idleFor before anything is asserted.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.activity.CornerDetailActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.NewCornerActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6, 7, 8 and 9: the radar, favorites from a row, opening a corner, a new corner.
 */
public class RadarTest extends HostTest {

    private RadarActivity radar;
    private ListView list;

    /**
     * Opens a radar with no extra and waits for the four corners before switching to the list, so
     * the adapter already holds them when rows are asked for.
     */
    private void openRadarList() throws Exception {
        radar = startRadar(null);
        await(() -> app.getCorners().size() == 4);
        radar.findViewById(R.id.list_button).performClick();
        list = (ListView) radar.findViewById(R.id.list);
    }

    /**
     * The row the list shows at the position, as the list asks its adapter for it.
     */
    private View row(int position) {
        // Passing no view to reuse asks the adapter for a fresh row each time, so after a click
        // the tests call row() again to see the new state instead of keeping the old view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void fixDrawsTheUserAndListsTheCornersByDistance() throws Exception {
        // Unlocking corner 3 (the tower, last in the list) on the server makes its row show the
        // unlocked mark.
        unlockOnServer(3);
        openRadarList();

        GoogleMap map = radar.getMap();
        // One marker for each of the four corners, plus one more.
        assertEquals(5, map.getMarkers().size());
        // The inner circle's 120 m is the distance within which Backend accepts a whisp on a
        // corner that is not unlocked (NEAR_METERS); the outer 2000 m circle is centred on the
        // fix.
        assertEquals(120, map.getCircles().get(0).getRadius(), 0);
        assertEquals(2000, map.getCircles().get(1).getRadius(), 0);
        assertEquals(new LatLng(LAT, LNG), map.getCircles().get(1).getCenter());
        assertEquals(View.GONE, radar.findViewById(R.id.map_cover).getVisibility());
        assertEquals(View.GONE, radar.findViewById(R.id.location_hint).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Nearest first.
        String[] names = {"Old Town Clock", "Quiet Yard", "River Bench", "Hill Tower"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Corner) list.getAdapter().getItem(i)).getName());
        }
        View clock = row(0);
        // The clock is nearest, so its distance is two digits of metres; the tower below is shown
        // as 1 km.
        assertTrue(text(clock.findViewById(R.id.distance)).matches("\\d\\d m"));
        assertEquals(app.getString(R.string.no_sponsor), text(clock.findViewById(R.id.sponsor)));
        assertEquals(R.drawable.star_empty, drawable(clock.findViewById(R.id.favorite)));
        assertEquals(View.GONE, clock.findViewById(R.id.unlocked).getVisibility());
        // bob has not read the clock's whisps yet
        assertEquals(app.getResources().getColor(R.color.orange), ((TextView) clock.findViewById(R.id.name)).getCurrentTextColor());
        View tower = row(3);
        assertEquals("1 km", text(tower.findViewById(R.id.distance)));
        assertEquals("Tower Cafe", text(tower.findViewById(R.id.sponsor)));
        assertEquals(View.VISIBLE, tower.findViewById(R.id.unlocked).getVisibility());
        // Backend reports new_content only while a corner's newest whisp id is above the last id
        // the user was recorded as seeing, so the tower's name stays black where the clock's is
        // orange.
        assertEquals(app.getResources().getColor(R.color.black), ((TextView) tower.findViewById(R.id.name)).getCurrentTextColor());

        View mapWrapper = radar.findViewById(R.id.map_wrapper);
        // 300 ms of main-looper time pass before each check of the wrapper, so work the switch
        // posts has run; with the list showing, the wrapper ends GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, mapWrapper.getVisibility());
        radar.findViewById(R.id.map_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, mapWrapper.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // back closes the drawer, and the buttons still switch the view and its indicator
        radar.getDrawerLayout().openDrawer(Gravity.LEFT);
        radar.onBackPressed();
        radar.findViewById(R.id.list_button).performClick();
        // After back has closed the drawer, the list button still works: its indicator takes the
        // primary colour.
        assertEquals(app.getResources().getColor(R.color.primary),
                ((ColorDrawable) radar.findViewById(R.id.list_active).getBackground()).getColor());
    }

    @Test
    public void lockFollowsTheUserAndUnlockFreesZoomAndScroll() throws Exception {
        radar = startRadar(null);
        GoogleMap map = radar.getMap();

        // The first press of fab2 centres the camera on the fix at zoom 17 and turns off scroll
        // and zoom gestures.
        radar.findViewById(R.id.fab2).performClick();
        assertEquals(new LatLng(LAT, LNG), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled() || map.getUiSettings().isZoomGesturesEnabled());

        // A second press gives both gestures back.
        radar.findViewById(R.id.fab2).performClick();
        assertTrue(map.getUiSettings().isScrollGesturesEnabled() && map.getUiSettings().isZoomGesturesEnabled());
    }

    @Test
    public void starOfARowAddsAndRemovesTheFavorite() throws Exception {
        openRadarList();
        // serverCorner sends this token so the server reports the favorite flag as this user sees
        // it; Backend keys favorites by user id and corner id.
        String token = SharedPrefUtils.getInstance(app).loadToken();

        row(0).findViewById(R.id.favorite).performClick();
        // The toast is awaited before the star is read, and row(0) is fetched anew so the redrawn
        // star is seen.
        awaitToast(R.string.corner_added_to_favorites);
        assertEquals(R.drawable.star_full, drawable(row(0).findViewById(R.id.favorite)));
        // Corner 2 is the clock in row 0; the server's own flag must agree with the star.
        assertTrue(serverCorner(2, token).getBoolean("favorite"));

        row(0).findViewById(R.id.favorite).performClick();
        awaitToast(R.string.corner_removed_from_favorites);
        assertEquals(R.drawable.star_empty, drawable(row(0).findViewById(R.id.favorite)));
        assertFalse(serverCorner(2, token).getBoolean("favorite"));
    }

    private JSONObject serverCorner(int id, String token) throws Exception {
        // Backend multiplies radius by 1000, so radius 2 keeps corners within 2000 m of the fix,
        // the reach of the radar's outer circle.
        JSONArray corners = backend.call("GET", "/api/v1/corners/index", new JSONObject().put("token", token)
                .put("latitude", LAT).put("longitude", LNG).put("radius", 2)).getJSONArray("corners");
        for (int i = 0; i < corners.length(); i++) {
            if (corners.getJSONObject(i).getInt("id") == id) {
                return corners.getJSONObject(i);
            }
        }
        // Null when no corner with that id lies within that reach.
        return null;
    }

    @Test
    public void rowOpensANearOrUnlockedCornerAndRefusesAFarOne() throws Exception {
        unlockOnServer(3);
        openRadarList();

        // River Bench is neither near nor unlocked: its row starts nothing and only shows the
        // too-far toast.
        row(2).findViewById(R.id.clickable_bg).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only what
        // the latest click started.
        assertNull(shadowOf(radar).getNextStartedActivity());
        assertTrue(toasts().contains(app.getString(R.string.corner_too_far_away)));

        row(0).findViewById(R.id.clickable_bg).performClick();
        Intent near = shadowOf(radar).getNextStartedActivity();
        assertEquals(CornerDetailActivity.class.getName(), near.getComponent().getClassName());
        // The detail screen gets its corner through the CORNER_ID extra; the clock is corner 2.
        assertEquals(2, near.getIntExtra(CornerDetailActivity.CORNER_ID, 0));

        // The tower is the farthest row but unlocked on the server, so it opens all the same.
        row(3).findViewById(R.id.clickable_bg).performClick();
        assertEquals(3, shadowOf(radar).getNextStartedActivity().getIntExtra(CornerDetailActivity.CORNER_ID, 0));
    }

    /**
     * Reaches the new-corner screen through the radar's fab and builds it from the very intent the
     * radar started, so it gets the same extras; idle then runs queued main-looper work before the
     * pin is checked.
     */
    private NewCornerActivity openNewCorner() throws Exception {
        radar = startRadar(null);
        await(() -> app.getCorners().size() == 4);
        radar.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(radar).getNextStartedActivity();
        NewCornerActivity newCorner = Robolectric.buildActivity(NewCornerActivity.class, intent).setup().get();
        idle();
        return newCorner;
    }

    @Test
    public void doneBeforeTheMapHasPlacedThePinSendsNothing() throws Exception {
        logIn("bob", "secret2");
        // Only create() runs here, so the map has not placed the draft pin; pressing done sends
        // nothing and the screen stays open.
        NewCornerActivity newCorner = Robolectric.buildActivity(NewCornerActivity.class).create().get();
        AccountTest.type(newCorner, R.id.corner_name_edit, "Corner Cafe");
        AccountTest.done(newCorner);
        assertFalse(newCorner.isFinishing());
    }

    private static Marker draftPin(NewCornerActivity newCorner) {
        SupportMapFragment fragment = (SupportMapFragment) newCorner.getSupportFragmentManager().findFragmentById(R.id.map);
        for (Marker marker : fragment.getMap().getMarkers()) {
            // The draft pin is the one marker without a title; null is returned when there is
            // none.
            if (marker.getTitle() == null) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void newCornerWithinReachIsSentAndShownAfterTheNextFetch() throws Exception {
        NewCornerActivity newCorner = openNewCorner();
        // optionsMenu is private in NewCornerActivity, so it is read by reflection to check the
        // done item.
        Menu menu = ReflectionHelpers.getField(newCorner, "optionsMenu");
        assertEquals(new LatLng(LAT, LNG), draftPin(newCorner).getPosition());
        GoogleMap map = ((SupportMapFragment) newCorner.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        // 0.002° of latitude is about 0.002 × π/180 × 6,371,000 ≈ 222 m north of the fix, beyond
        // the 120 m circle: done turns off and the pin takes the invalid drawable's centre colour.
        map.click(new LatLng(LAT + 0.002, LNG));
        assertFalse(menu.findItem(R.id.done).isEnabled());
        assertEquals(colour(R.drawable.pin_new_corner_invalid), centreColour(draftPin(newCorner)));
        // 0.0005° is about 56 m, within reach, so done is enabled again and the pin turns back to
        // the normal colour.
        map.click(new LatLng(LAT + 0.0005, LNG));
        assertTrue(menu.findItem(R.id.done).isEnabled());
        assertEquals(colour(R.drawable.pin_new_corner), centreColour(draftPin(newCorner)));

        AccountTest.type(newCorner, R.id.corner_name_edit, "Corner Cafe");
        AccountTest.done(newCorner);
        // The screen closes after a successful send; await polls for that before the server is
        // read.
        await(newCorner::isFinishing);
        assertTrue(toasts().contains(app.getString(R.string.corner_added_for_aproval)));
        // Backend numbers corners in the order it adds them, so the corner just sent is expected
        // at id 6.
        JSONObject sent = serverCorner(6, SharedPrefUtils.getInstance(app).loadToken());
        assertEquals("Corner Cafe", sent.getString("name"));
        assertEquals(0, sent.getInt("state"));
        // The stored latitude is the pin's last position, to within 0.00001°.
        assertEquals(LAT + 0.0005, sent.getDouble("latitude"), 0.00001);

        // Backend's index returns corners of any state within the radius, so after a new fix the
        // app's fetch brings the unapproved corner back as a fifth.
        moveTo(LAT, LNG);
        await(() -> app.getCorners().size() == 5);
        assertEquals("Corner Cafe", app.getCornerById(6).getName());
    }

    @Test
    public void newCornerNameRefusedByTheServerShowsOnTheInput() throws Exception {
        NewCornerActivity newCorner = openNewCorner();
        // Backend compares names regardless of case against every corner, so an existing name gets
        // a 422 whose name error appears on the input.
        AccountTest.type(newCorner, R.id.corner_name_edit, "Old Town Clock");
        AccountTest.done(newCorner);

        EditText name = (EditText) newCorner.findViewById(R.id.corner_name_edit);
        await(() -> name.getError() != null);
        assertEquals("has already been taken", name.getError().toString());
        assertFalse(newCorner.isFinishing());
    }

    @Test
    public void newCornerWithTheServerUnreachableShowsTheNetworkToast() throws Exception {
        NewCornerActivity newCorner = openNewCorner();
        // Stopping the backend shuts both its servers, so the send fails at the network.
        Backend.stop();
        try {
            AccountTest.type(newCorner, R.id.corner_name_edit, "Corner Cafe");
            AccountTest.done(newCorner);
            awaitToast(R.string.exception_network_timeout);
            // A network failure leaves no error on the name field and keeps the screen open.
            assertNull(((EditText) newCorner.findViewById(R.id.corner_name_edit)).getError());
            assertFalse(newCorner.isFinishing());
        } finally {
            // start reloads the seed, so later tests see the seeded users and corners again,
            // whatever this one changed.
            Backend.start(Backend.SEED);
        }
    }
}
