/*
 * Robolectric tests for the corner detail and the screens it opens, run against the inherited
 * backend and position helpers. Activities are built by hand from the intent the previous one
 * started, and results go back through receiveResult, so the new whisp helpers must run in order:
 * openNewWhisp, post, then awaitPosted. Pictures are made on the host with java.awt and ImageIO so
 * the upload can be checked pixel by pixel.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import cz.peldedex.contracts.android.whisperscorners.activity.CornerDetailActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.NewWhispActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.ReportActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.ViewImageActivity;
import cz.peldedex.contracts.android.whisperscorners.model.Whisp;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 13: the corner detail, posting whisps and replies, viewing a picture, reports.
 */
public class DetailTest extends HostTest {

    /**
     * Reads the adapter off the list each time instead of keeping one, so a call after a reload
     * sees the current data.
     */
    private static ListAdapter whisps(CornerDetailActivity detail) {
        return ((ListView) detail.findViewById(R.id.whisps)).getAdapter();
    }

    /**
     * Inflates a fresh row for the position with no view to recycle and the list as parent; tests
     * read its texts or click its buttons.
     */
    private static View whispRow(CornerDetailActivity detail, int position) {
        return whisps(detail).getView(position, null, (ViewGroup) detail.findViewById(R.id.whisps));
    }

    @Test
    public void detailShowsTheCornerItsWhispsAndRepliesAndFollowsTheUser() throws Exception {
        CornerDetailActivity detail = openDetail(2);

        assertEquals("Old Town Clock", detail.getSupportActionBar().getTitle());
        ListAdapter whisps = whisps(detail);
        // Three rows: the newest whisp, its reply, then an older whisp; the reply has isReply set
        // and its own view type, 1.
        assertEquals(3, whisps.getCount());
        View newest = whispRow(detail, 0);
        assertEquals("alice", text(newest.findViewById(R.id.whisp_user)));
        assertEquals("Look up at #noon, the figures move", text(newest.findViewById(R.id.whisp_text)));
        assertEquals("1 hour ago", text(newest.findViewById(R.id.whisp_time)));
        assertTrue(((Whisp) whisps.getItem(1)).isReply());
        assertEquals(1, whisps.getItemViewType(1));
        assertEquals("30 minutes ago", text(whispRow(detail, 1).findViewById(R.id.whisp_time)));
        assertEquals("2 days ago", text(whispRow(detail, 2).findViewById(R.id.whisp_time)));

        GoogleMap map = ((SupportMapFragment)
                detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals("Old Town Clock", map.getMarkers().get(0).getTitle());
        // A corner that is neither a favorite nor unlocked shows the empty star and the lock, and
        // its sponsor button is visible.
        assertEquals(R.drawable.star_empty, drawable(detail.findViewById(R.id.favorite)));
        assertEquals(R.drawable.ic_locked, drawable(detail.findViewById(R.id.unlock)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sponsor).getVisibility());

        detail.findViewById(R.id.share).performClick();
        // Sharing goes through a chooser, so the ACTION_SEND intent is the one wrapped in its
        // EXTRA_INTENT extra.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://app.example/corners/2", share.getStringExtra(Intent.EXTRA_TEXT));

        // The post button is on at the test position; a move of 0.002 degrees of latitude, about
        // 220 metres, turns it off.
        assertTrue(detail.findViewById(R.id.fab).isEnabled());
        moveTo(LAT + 0.002, LNG);
        assertFalse(detail.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void starTogglesTheFavoriteOnTheServer() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        String token = SharedPrefUtils.getInstance(app).loadToken();

        // Each click flips the favorite: the toast, the star icon and the server's flag must agree
        // after both the first and the second click.
        detail.findViewById(R.id.favorite).performClick();
        awaitToast(R.string.corner_added_to_favorites);
        assertEquals(R.drawable.star_full, drawable(detail.findViewById(R.id.favorite)));
        assertTrue(backend.call("GET", "/api/v1/corners/2/", new JSONObject().put("token", token)).getBoolean("favorite"));

        detail.findViewById(R.id.favorite).performClick();
        awaitToast(R.string.corner_removed_from_favorites);
        assertEquals(R.drawable.star_empty, drawable(detail.findViewById(R.id.favorite)));
        assertFalse(backend.call("GET", "/api/v1/corners/2/", new JSONObject().put("token", token)).getBoolean("favorite"));
    }

    @Test
    public void starLockAndSponsorDoNothingWhenTheCornerFailedToLoad() throws Exception {
        RadarActivity radar = startRadar(null);
        // Markers exist only once all four corners have loaded, so the test waits before clicking
        // one.
        await(() -> app.getCorners().size() == 4);
        // Saving an expired token now makes the detail's load fail while the radar's data is
        // already in.
        SharedPrefUtils.getInstance(app).saveToken("expired");
        radar.getMap().clickInfoWindow(app.getCornerById(2).getMarker());
        CornerDetailActivity detail = Robolectric.buildActivity(CornerDetailActivity.class,
                shadowOf(radar).getNextStartedActivity()).setup().get();
        awaitLoaded(detail);

        // With no corner loaded, none of the three buttons may start an activity.
        detail.findViewById(R.id.favorite).performClick();
        detail.findViewById(R.id.unlock).performClick();
        detail.findViewById(R.id.sponsor).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void unlockedFarCornerShowsItsSponsorAndLetsTheUserPost() throws Exception {
        // Corner 3 is unlocked on the server before the detail opens, so the detail loads it as
        // unlocked.
        unlockOnServer(3);
        CornerDetailActivity detail = openDetail(3);

        // Unlocked: the open lock shows and the sponsor button hides, while the sponsor's text and
        // link stay.
        assertEquals(R.drawable.ic_unlocked, drawable(detail.findViewById(R.id.unlock)));
        assertEquals(View.GONE, detail.findViewById(R.id.sponsor).getVisibility());
        assertEquals("Tower Cafe", text(detail.findViewById(R.id.sponsor_text)));
        detail.findViewById(R.id.sponsor_link).performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://cafe.example", browser.getDataString());

        // After a move of 0.0001 degrees, about 11 metres, posting is enabled for this unlocked
        // corner.
        moveTo(LAT + 0.0001, LNG);
        assertTrue(detail.findViewById(R.id.fab).isEnabled());
    }

    /**
     * Set by openNewWhisp and read by awaitPosted, which must hand the result back against the
     * same intent; each opened screen overwrites it.
     */
    private Intent newWhispIntent;

    /**
     * Works for the post button and for a row's reply button alike, since the screen is built from
     * whatever intent the click started.
     */
    private NewWhispActivity openNewWhisp(CornerDetailActivity detail, View button) {
        button.performClick();
        newWhispIntent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(NewWhispActivity.class, newWhispIntent).setup().get();
    }

    /**
     * Types the text and presses done, checking it is enabled from 5 characters.
     */
    private void post(NewWhispActivity newWhisp, String text) {
        // The options menu is taken from the activity's private field by reflection, so the test
        // checks the very items the activity enables and disables.
        Menu menu = ReflectionHelpers.getField(newWhisp, "optionsMenu");
        // With a text such as the ones below, its first four characters leave done off and the
        // whole text turns it on; a text shorter than four characters would make substring throw.
        AccountTest.type(newWhisp, R.id.text, text.substring(0, 4));
        assertFalse(menu.findItem(R.id.done).isEnabled());
        AccountTest.type(newWhisp, R.id.text, text);
        assertTrue(menu.findItem(R.id.done).isEnabled());
        newWhisp.onOptionsItemSelected(menu.findItem(R.id.done));
    }

    /**
     * The host plays the post sound to its end (200 ms), after which the screen closes with its
     * result, which it hands back to the detail.
     */
    private void awaitPosted(CornerDetailActivity detail, NewWhispActivity newWhisp) throws Exception {
        awaitToast(R.string.whisp_posted);
        assertFalse(newWhisp.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(newWhisp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newWhisp).getResultCode());
        // The activities were built separately, so the result is delivered to the detail by hand;
        // the detail then reloads and the test waits for it.
        shadowOf(detail).receiveResult(newWhispIntent, Activity.RESULT_OK, null);
        awaitLoaded(detail);
    }

    @Test
    public void whispWithAGalleryPictureIsScaledSentAndShownAfterTheReload() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        NewWhispActivity newWhisp = openNewWhisp(detail, detail.findViewById(R.id.fab));

        // The picture button offers a choice of source; the negative button picks from the gallery
        // and the positive one starts the camera, as the next test shows.
        newWhisp.findViewById(R.id.fab).performClick();
        AlertDialog source = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        source.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent pick = shadowOf(newWhisp).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery hands back an 1800 x 1200 picture, red on the left and blue on the right.
        File picture = new File(app.getCacheDir(), "gallery.png");
        // The stored picture is expected 1024 wide, so this 1800 x 1200 picture must be scaled by
        // 1024 / 1800, about 0.57, giving a height of about 683.
        BufferedImage gallery = new BufferedImage(1800, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D painter = gallery.createGraphics();
        painter.setColor(java.awt.Color.RED);
        painter.fillRect(0, 0, 900, 1200);
        painter.setColor(java.awt.Color.BLUE);
        painter.fillRect(900, 0, 900, 1200);
        ImageIO.write(gallery, "png", picture);
        // The gallery's answer carries the picture's file URI as its data, and the preview must
        // then be visible.
        shadowOf(newWhisp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, newWhisp.findViewById(R.id.image).getVisibility());

        post(newWhisp, "Clock with a view");
        awaitPosted(detail, newWhisp);

        Whisp posted = (Whisp) whisps(detail).getItem(0);
        assertEquals("Clock with a view", posted.getContent());
        assertEquals(View.VISIBLE, whispRow(detail, 0).findViewById(R.id.whisp_image).getVisibility());
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(backend.getImage(posted.getImageLink())));
        assertEquals(1024, stored.getWidth());
        // Point (200, 600) stays in the red half after scaling: red covers x below 512 of 1024,
        // and 600 is under the height of about 683; the loose bounds allow for colour drift from
        // re-encoding.
        java.awt.Color left = new java.awt.Color(stored.getRGB(200, 600));
        assertTrue(left.getRed() > 200 && left.getBlue() < 60);

        whispRow(detail, 0).findViewById(R.id.whisp_image).performClick();
        // The viewer's intent appears on the application's shadow, not the detail's, so it is read
        // there.
        Intent view = shadowOf(app).getNextStartedActivity();
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, view).setup().get();
        assertEquals("Clock with a view", text(viewer.findViewById(R.id.text)));
        ImageView image = (ImageView) viewer.findViewById(R.id.image);
        // Picasso hands its results over in batches after a delay, so the clock has to move.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        });
        assertEquals(1024, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void whispWithACameraPictureIsSent() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        NewWhispActivity newWhisp = openNewWhisp(detail, detail.findViewById(R.id.fab));

        newWhisp.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent capture = shadowOf(newWhisp).getNextStartedActivity();
        // The camera writes its photo where the app asked.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 640 x 480 JPEG to the path the capture intent named, as the camera would; the
        // result then comes back with no data, so the screen has to read the photo from that path.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(newWhisp).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, newWhisp.findViewById(R.id.image).getVisibility());

        post(newWhisp, "Snapped at the clock");
        awaitPosted(detail, newWhisp);
        assertNotNull(backend.getImage(((Whisp) whisps(detail).getItem(0)).getImageLink()));
    }

    @Test
    public void replyAppearsUnderItsWhispAfterTheReload() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        // The reply button of the older whisp in row 2 opens the same screen, titled as a reply.
        NewWhispActivity reply = openNewWhisp(detail, whispRow(detail, 2).findViewById(R.id.reply));
        assertEquals(app.getString(R.string.post_reply), reply.getSupportActionBar().getTitle());

        post(reply, "Agreed, sunny too");
        awaitPosted(detail, reply);

        // After the reload the reply sits directly under the whisp it answers: that whisp stays at
        // row 2 and the reply comes at row 3.
        assertEquals("Best bench in the square", ((Whisp) whisps(detail).getItem(2)).getContent());
        Whisp posted = (Whisp) whisps(detail).getItem(3);
        assertEquals("Agreed, sunny too", posted.getContent());
        assertTrue(posted.isReply());
        assertNull(posted.getImageLink());
    }

    @Test
    public void typedWhispKeepsDoneEnabledAfterARecreation() {
        ActivityController<NewWhispActivity> controller = Robolectric.buildActivity(NewWhispActivity.class,
                new Intent().putExtra(CornerDetailActivity.CORNER_ID, 2)).setup();
        AccountTest.type(controller.get(), R.id.text, "Clock with a view");
        // Recreation rebuilds the activity; done must come back enabled for the restored text
        // without new typing, so the menu is read from the new instance.
        Menu menu = ReflectionHelpers.getField(controller.recreate().get(), "optionsMenu");
        assertTrue(menu.findItem(R.id.done).isEnabled());
    }

    @Test
    public void whispRefusedByTheServerShowsItsTextAndEnablesDoneAgain() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        NewWhispActivity newWhisp = openNewWhisp(detail, detail.findViewById(R.id.fab));
        // The move happens after the screen opened, so the post goes out and is refused by the
        // server.
        moveTo(LAT + 0.002, LNG);

        post(newWhisp, "Posted from afar");
        await(() -> toasts().contains("You are too far from this corner"));
        Menu menu = ReflectionHelpers.getField(newWhisp, "optionsMenu");
        // After the refusal done is enabled again and progress hidden, so the user can retry.
        assertTrue(menu.findItem(R.id.done).isEnabled());
        assertEquals(View.GONE, newWhisp.findViewById(R.id.progress).getVisibility());
        assertFalse(newWhisp.isFinishing());
    }

    /**
     * Builds the report screen from the intent the detail last started, so the click that opens it
     * must come first; abuse or mistake is chosen before the text is typed and sent.
     */
    private ReportActivity report(CornerDetailActivity detail, boolean abuse, String text) {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        report.findViewById(abuse ? R.id.abuse : R.id.mistake).performClick();
        AccountTest.type(report, R.id.text, text);
        report.findViewById(R.id.send).performClick();
        return report;
    }

    @Test
    public void cornersAndWhispsAreReportedAsMistakeOrAbuse() throws Exception {
        CornerDetailActivity detail = openDetail(2);

        // A corner is reported through the detail's menu and a whisp through the report button of
        // its row.
        shadowOf(detail).clickMenuItem(R.id.report);
        ReportActivity cornerReport = report(detail, true, "Rude name");
        await(cornerReport::isFinishing);
        whispRow(detail, 0).findViewById(R.id.report).performClick();
        ReportActivity whispReport = report(detail, false, "Wrong place");
        await(whispReport::isFinishing);

        assertTrue(toasts().contains(app.getString(R.string.report_posted)));
        // Reports are kept in order; report_type is 1 for abuse and 0 for mistake, and a whisp
        // report names the whisp id, 3 for the newest, instead of the corner.
        assertEquals("{\"user\":\"bob\",\"corner\":2,\"report_type\":1,\"report_text\":\"Rude name\"}",
                backend.getReports().get(0).toString());
        assertEquals("{\"user\":\"bob\",\"whisp\":3,\"report_type\":0,\"report_text\":\"Wrong place\"}",
                backend.getReports().get(1).toString());
    }

    @Test
    public void reportRefusedByTheServerLetsTheUserSendAgain() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        // An expired token makes the server refuse the report.
        SharedPrefUtils.getInstance(app).saveToken("expired");

        shadowOf(detail).clickMenuItem(R.id.report);
        ReportActivity report = report(detail, false, "Closed for good");
        // Send being enabled again marks the failed answer; progress is hidden, the screen stays
        // and the backend stores nothing.
        await(() -> report.findViewById(R.id.send).isEnabled());
        assertEquals(View.GONE, report.findViewById(R.id.progress).getVisibility());
        assertFalse(report.isFinishing());
        assertTrue(backend.getReports().isEmpty());
    }
}
