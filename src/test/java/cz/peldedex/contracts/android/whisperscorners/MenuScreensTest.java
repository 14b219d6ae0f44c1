package cz.peldedex.contracts.android.whisperscorners;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cz.peldedex.contracts.android.whisperscorners.activity.EntryActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.FeedbackActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.InfoActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.LoginActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.SettingsActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.TutorialActivity;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 16, 17 and 18: the entry screen, feedback, settings and the drawer.
 */
public class MenuScreensTest extends HostTest {

    /**
     * Takes the next intent from the activity's started-activity queue and returns its component's
     * class name. It fails with a NullPointerException when nothing was started or the intent
     * names no component.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entryScreenLeadsToTutorialPrivacyRegisterAndLogin() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Runs posted work so the screen has settled before anything is clicked.
        idle();

        entry.findViewById(R.id.how_it_works).performClick();
        assertEquals(TutorialActivity.class.getName(), started(entry));
        entry.findViewById(R.id.privacy_policy_link).performClick();
        Intent privacy = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://app.example/privacy/", privacy.getDataString());

        GoogleMap map = ((SupportMapFragment) entry.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // No one is logged in here. Tapping the fourth marker's info window only queues a toast
        // asking the user to register, and the assertNull that follows checks that no screen was
        // opened.
        map.clickInfoWindow(map.getMarkers().get(3));
        assertTrue(toasts().contains(app.getString(R.string.register_to_view_content)));
        assertNull(shadowOf(entry).getNextStartedActivity());

        entry.findViewById(R.id.join_in).performClick();
        assertEquals(LoginActivity.class.getName(), started(entry));
    }

    /**
     * Taps a drawer entry and lets the drawer close before its screen opens.
     */
    private static void tap(RadarActivity radar, int id) {
        radar.findViewById(id).performClick();
        // Advances the main looper's clock by 400 ms, so tasks delayed up to that point also run;
        // a plain idle() would run only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // Logging in before the radar is built gives the drawer a saved nick to show.
        logIn("bob", "secret2");
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        assertEquals("bob", text(radar.findViewById(R.id.nickname)));

        tap(radar, R.id.show_info);
        assertEquals(InfoActivity.class.getName(), started(radar));
        tap(radar, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), started(radar));
        tap(radar, R.id.send_feedback);
        assertEquals(FeedbackActivity.class.getName(), started(radar));
        tap(radar, R.id.share_with_friends);
        // Share is checked by its action and by the tail of its text only. The intent names no
        // component, so started() cannot read it.
        Intent share = shadowOf(radar).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=cz.peldedex.contracts.android.whisperscorners"));
        assertFalse(radar.isFinishing());

        tap(radar, R.id.nearby_corners);
        Intent nearby = shadowOf(radar).getNextStartedActivity();
        assertFalse(nearby.getBooleanExtra(RadarActivity.MY_CORNERS, false));
        // FRESH_START is read with a default of true, so this assertion passes only when the extra
        // was put explicitly as false.
        assertFalse(nearby.getBooleanExtra(RadarActivity.FRESH_START, true));
        tap(radar, R.id.my_corners);
        assertTrue(shadowOf(radar).getNextStartedActivity().getBooleanExtra(RadarActivity.MY_CORNERS, false));
        // isFinishing is checked again only after both corner entries have been tapped.
        assertTrue(radar.isFinishing());
    }

    @Test
    public void myCornersShowOnlyOwnedFavoriteOrUnlockedCorners() throws Exception {
        // Marks corner 2 as a favourite on the server before the radar loads, so the filtered list
        // has to include it.
        backend.call("POST", "/api/v1/corners/2/favorite", new JSONObject().put("token", logIn("bob", "secret2")));

        RadarActivity radar = startRadar(new Intent(app, RadarActivity.class).putExtra(RadarActivity.MY_CORNERS, true));

        // bob owns 1 and 4 and likes 2; alice's tower is left out
        await(() -> app.getCorners().size() == 3);
        // An extra idle lets work posted after the corners arrive, such as drawing the markers,
        // run before the map is read.
        idle();
        assertNull(app.getCornerById(3));
        // The list holds three corners but the map holds four markers, so one marker on the map
        // belongs to no corner.
        assertEquals(4, radar.getMap().getMarkers().size());
    }

    @Test
    public void logoutDeletesTheUserAndTheEntryScreenStays() throws Exception {
        logIn("bob", "secret2");
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();

        radar.findViewById(R.id.logout).performClick();

        // No idle is needed here: the token and the nick are already cleared, and the finish is
        // already requested, when performClick returns.
        assertNull(SharedPrefUtils.getInstance(app).loadToken());
        assertNull(SharedPrefUtils.getInstance(app).loadNick());
        assertTrue(radar.isFinishing());
        Intent entryIntent = shadowOf(radar).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entryIntent.getComponent().getClassName());
        // The entry screen built from the logout intent must neither finish nor forward anywhere,
        // because no token is saved any more.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, entryIntent).setup().get();
        assertFalse(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void settingsStartFromTheSavedValuesAndSaveEachChange() {
        SharedPrefUtils prefs = SharedPrefUtils.getInstance(app);
        // These values are saved before the screen is built, so its starting state must come from
        // them: the switch off and the spinner at position 3.
        prefs.saveNotificationsOption(false);
        prefs.saveNotifyTimeWindow(3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notifications = (SwitchCompat) settings.findViewById(R.id.notification_switch);
        AppCompatSpinner time = (AppCompatSpinner) settings.findViewById(R.id.notify_time_spinner);
        View timeRow = settings.findViewById(R.id.notify_time_wrapper);
        idle();

        assertFalse(notifications.isChecked());
        assertEquals(3, time.getSelectedItemPosition());
        assertFalse(time.isEnabled());
        // A disabled time row is dimmed to half opacity. The comparison uses zero tolerance, so
        // exactly 0.5f is required.
        assertEquals(0.5f, timeRow.getAlpha(), 0);

        // Each toggle is written to the prefs immediately, and the spinner and its row follow the
        // switch's state.
        notifications.performClick();
        assertTrue(prefs.getNotificationsOption());
        assertTrue(time.isEnabled());
        assertEquals(1f, timeRow.getAlpha(), 0);

        time.setSelection(5);
        // The idle lets the spinner's selection listener run before the saved window is read back.
        idle();
        assertEquals(5, prefs.loadNotifyTimeWindow());
        // The spinner's label is notifyTimes[i] followed by " minutes", so position 5 shows
        // whatever value SettingsActivity.notifyTimes holds at that index.
        assertEquals(SettingsActivity.notifyTimes[5] + " minutes", time.getSelectedItem().toString());

        notifications.performClick();
        assertFalse(prefs.getNotificationsOption());
        assertFalse(time.isEnabled());
        assertEquals(0.5f, timeRow.getAlpha(), 0);
    }

    @Test
    public void feedbackIsSentWithLikeOrDislikeAndTheToken() throws Exception {
        logIn("bob", "secret2");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // optionsMenu is private, so it is read by reflection to check whether Done is enabled
        // without any toolbar.
        Menu menu = ReflectionHelpers.getField(feedback, "optionsMenu");

        // Choosing dislike makes its own icon active and leaves like's icon inactive.
        feedback.findViewById(R.id.dislike).performClick();
        assertEquals(R.drawable.like_icon, drawable(feedback.findViewById(R.id.like)));
        assertEquals(R.drawable.dislike_icon_active, drawable(feedback.findViewById(R.id.dislike)));
        // The 4-character "Meh." leaves Done disabled, while the 20-character sentence enables it,
        // so the minimum length lies somewhere in between.
        AccountTest.type(feedback, R.id.feedback, "Meh.");
        assertFalse(menu.findItem(R.id.done).isEnabled());
        AccountTest.type(feedback, R.id.feedback, "Too few corners here");
        assertTrue(menu.findItem(R.id.done).isEnabled());
        // Calls the menu handler directly, just as tapping Done would.
        feedback.onOptionsItemSelected(menu.findItem(R.id.done));

        // The reply arrives on the backend's threads, so the test polls the looper until the
        // activity finishes.
        await(feedback::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        assertTrue(toasts().contains(app.getString(R.string.feedback_posted)));
        // The server stores the sender's nick, like set to false because dislike was chosen, and
        // the typed text, in that key order.
        assertEquals("{\"user\":\"bob\",\"like\":false,\"feedback\":\"Too few corners here\"}",
                backend.getFeedbacks().get(0).toString());
    }

    @Test
    public void typedFeedbackKeepsDoneEnabledAfterARecreation() {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        AccountTest.type(controller.get(), R.id.feedback, "Too few corners here");
        // recreate() runs a full destroy-and-create cycle, and the menu is read from the new
        // instance, so Done's state must be rebuilt from the restored text.
        Menu menu = ReflectionHelpers.getField(controller.recreate().get(), "optionsMenu");
        assertTrue(menu.findItem(R.id.done).isEnabled());
    }

    @Test
    public void feedbackRefusedByTheServerHidesTheProgress() throws Exception {
        // An unknown token makes the server refuse the post, and its error text is the toast
        // awaited below.
        SharedPrefUtils.getInstance(app).saveToken("expired");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        AccountTest.type(feedback, R.id.feedback, "Too few corners here");
        AccountTest.done(feedback);
        // The progress indicator shows as soon as Done is chosen, before any reply has arrived.
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.progress).getVisibility());

        await(() -> toasts().contains("Invalid token, log in again"));
        assertEquals(View.GONE, feedback.findViewById(R.id.progress).getVisibility());
        assertFalse(feedback.isFinishing());
        // Nothing is stored on the server, and the screen stays open for another try.
        assertTrue(backend.getFeedbacks().isEmpty());
    }
}
