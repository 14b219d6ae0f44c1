/*
 * Exercises LocationService's background path. A GPS fix is followed by a heartbeat, after which
 * the service's private cornersRequestAdded flag shows whether it chose to fetch corners and
 * notify. Each test starts with a logged-in user, the battery at 80 %, a last-notified place far
 * away and a freshly created service. Each guard is probed by changing one setting, then restoring
 * it before the next heartbeat. The final test covers the foreground path instead: while mock
 * locations are allowed a fix is refused with a toast, and a real fix reaches the visible radar.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import cz.peldedex.contracts.android.whisperscorners.activity.InfoActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.service.LocationService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: the location service notifies about a corner nearby while the app is in the
 * background, and each of its guards stops it. The host creates the service, gives the fixes,
 * the battery level and the mock-location setting.
 */
public class NearbyNotificationTest extends HostTest {

    private LocationService service;
    private SharedPrefUtils prefs;

    @Before
    public void loggedInUserInTheBackground() throws Exception {
        logIn("bob", "secret2");
        prefs = SharedPrefUtils.getInstance(app);
        // 80 % is comfortably above the battery guard, which the guards test places between 15 %
        // and 16 %.
        battery(80);
        // last notified more than 150 m away, and never at a time
        prefs.saveLastLocationNotified(new LatLng(LAT + 0.01, LNG));
        service = Robolectric.buildService(LocationService.class).create().get();
    }

    private void battery(int percent) {
        // A sticky broadcast stays with the host, so a receiver registered later still gets the
        // last level. The percentage is level over scale, here out of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * A fix, then the service's heartbeat: true when it decided to fetch corners and notify.
     */
    private boolean heartbeatDecidesToNotify(double latitude, double longitude) {
        moveTo(latitude, longitude);
        // Advances the clock by one full HEARTBEAT, so the service's delayed check runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.HEARTBEAT));
        return ReflectionHelpers.getField(service, "cornersRequestAdded");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void cornerWithin150mIsNotifiedOnceAfterAMove() throws Exception {
        assertTrue(heartbeatDecidesToNotify(LAT, LNG));
        // Corner 2 lies 40 m from (LAT, LNG), well within 150 m, so exactly one notification is
        // expected.
        moveTo(LAT, LNG);
        await(() -> notifications().size() == 1);

        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.notification_corners_nearby), shadowOf(notification).getContentText());
        assertEquals(RadarActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDestroyedServiceChecksNoMore() {
        // After onDestroy the heartbeat decides nothing, and the flag stays false.
        service.onDestroy();
        assertFalse(heartbeatDecidesToNotify(LAT, LNG));
    }

    @Test
    public void noNotificationWhenEveryCornerIsFartherThan150m() throws Exception {
        // 0.004° of latitude is about 445 m north. The guards still allow a fetch from there, but
        // none of the fetched corners lies within 150 m.
        assertTrue(heartbeatDecidesToNotify(LAT + 0.004, LNG));
        moveTo(LAT + 0.004, LNG);
        // Waits for the service to clear its flag, which marks the fetch as handled, before
        // checking that nothing was posted.
        await(() -> !(boolean) ReflectionHelpers.getField(service, "cornersRequestAdded"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void guardsOfTheNotification() {
        prefs.saveNotificationsOption(false);
        assertFalse("notifications off", heartbeatDecidesToNotify(LAT, LNG));
        prefs.saveNotificationsOption(true);

        battery(15);
        // 15 % is refused and 16 % is allowed, so the battery cut-off lies between the two.
        assertFalse("battery at 15 %", heartbeatDecidesToNotify(LAT, LNG));
        battery(16);

        // 0.00134° of latitude is about 149 m, just under the 150 m move required since the last
        // notification. Setting the last time to 0 keeps the time window out of the way.
        prefs.saveLastLocationNotified(new LatLng(LAT + 0.00134, LNG));
        prefs.saveLastTimeUserNotified(0);
        assertFalse("a move under 150 m", heartbeatDecidesToNotify(LAT, LNG));

        // position 1 is 15 minutes; 11 minutes have passed
        prefs.saveLastLocationNotified(new LatLng(LAT + 0.01, LNG));
        prefs.saveNotifyTimeWindow(1);
        // Times are stored as int seconds since the epoch. Eleven minutes ago still falls inside a
        // 15-minute window.
        prefs.saveLastTimeUserNotified((int) (System.currentTimeMillis() / 1000) - 11 * 60);
        assertFalse("the window not yet passed", heartbeatDecidesToNotify(LAT, LNG));
        // position 0 is 10 minutes
        prefs.saveNotifyTimeWindow(0);
        prefs.saveLastTimeUserNotified((int) (System.currentTimeMillis() / 1000) - 11 * 60);
        // The same eleven minutes ago is past a 10-minute window, so this time the heartbeat
        // decides to notify.
        assertTrue("the window passed", heartbeatDecidesToNotify(LAT, LNG));
    }

    @Test
    public void noLoggedInUserOrAVisibleAppIsNotNotified() {
        // A resumed activity makes the app count as visible. The fix is still stored as the user's
        // location, as the next assertion shows.
        Robolectric.buildActivity(InfoActivity.class).setup();
        assertFalse("the app visible", heartbeatDecidesToNotify(LAT, LNG));
        assertNotNull(app.getUserLocation());

        // Pausing makes the app hidden again and deleting user data removes the nick. Saving the
        // far last location again keeps the distance guard open, so only the missing nick can stop
        // the notification.
        app.activityPaused();
        prefs.deleteUserData();
        prefs.saveLastLocationNotified(new LatLng(LAT + 0.01, LNG));
        assertFalse("no saved nick", heartbeatDecidesToNotify(LAT, LNG));
    }

    @Test
    public void mockedFixesAreIgnoredAndRealOnesReachTheVisibleScreen() throws Exception {
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();

        // While ALLOW_MOCK_LOCATION is "1", the fix is refused with a toast and no user location
        // is stored.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        moveTo(LAT, LNG);
        assertTrue(toasts().contains(app.getString(R.string.mocked_location_error)));
        assertNull(app.getUserLocation());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        moveTo(LAT, LNG);
        assertEquals(LAT, app.getUserLocation().getLatitude(), 0);
        // A real fix hides the cover over the radar's map.
        assertEquals(View.GONE, radar.findViewById(R.id.map_cover).getVisibility());
    }
}
