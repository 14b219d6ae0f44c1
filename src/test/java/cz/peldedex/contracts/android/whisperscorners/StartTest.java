/*
 * Checks what application start sets up and what the entry screen shows, then that a stored token
 * skips the entry screen and opens the radar.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import cz.peldedex.contracts.android.whisperscorners.activity.EntryActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.service.LocationService;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the start.
 */
public class StartTest extends HostTest {

    @Test
    public void entryScreenShowsItsControlsAndPreviewMap() {
        // These checks need no activity: Fabric, the Calligraphy font, the request queue and the
        // LocationService start are all done at application start, before any screen exists.
        assertTrue(Fabric.isInitialized());
        assertEquals(app.getString(R.string.regular_font), CalligraphyConfig.get().getFontPath());
        assertNotNull(MyRequestService.getRequestQueue());
        // getNextStartedService reads and removes the service start that the application
        // requested.
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // idle runs queued main-looper work before the map's markers and circles are counted.
        idle();

        assertNotNull(entry.findViewById(R.id.how_it_works));
        assertNotNull(entry.findViewById(R.id.join_in));
        assertNotNull(entry.findViewById(R.id.privacy_policy_link));
        GoogleMap map = ((SupportMapFragment) entry.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // the user's cursor and the seven sample corners, with the user's two circles
        assertEquals(8, map.getMarkers().size());
        assertEquals("Hipster Whale", map.getMarkers().get(1).getTitle());
        assertEquals(2, map.getCircles().size());
    }

    @Test
    public void savedTokenGoesStraightToRadar() {
        // A saved token stands for a user who is already logged in.
        SharedPrefUtils.getInstance(app).saveToken("token");

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();

        // The redirect happens within setup itself, with no idle: the radar intent is already
        // queued and the entry screen is finishing.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }
}
