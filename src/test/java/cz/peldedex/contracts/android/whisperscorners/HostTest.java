package cz.peldedex.contracts.android.whisperscorners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.ManagerSuperToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.activity.CornerDetailActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.service.LocationService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test from the app as Robolectric creates it, with the backend stand-in loaded from
 * its seed. The user stands at (LAT, LNG); the seed's corners, by id: 1 "River Bench" 494 m away,
 * 2 "Old Town Clock" 40 m, 3 "Hill Tower" 1.4 km (sponsored), 4 "Quiet Yard" 93 m (incubating),
 * 5 "Castle Steps" 3.5 km, out of the radar's 2 km.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected static final double LAT = 50.08350;
    protected static final double LNG = 14.40790;

    private static long fixes;

    protected Backend backend;
    protected WhispersApplication app;

    @Before
    public void startHost() throws Exception {
        // Process-wide singletons would otherwise keep the previous test's context and toasts.
        ReflectionHelpers.setStaticField(SharedPrefUtils.class, "sharedPrefUtils", null);
        ReflectionHelpers.setStaticField(ManagerSuperToast.class, "mManagerSuperToast", null);
        backend = Backend.start(Backend.SEED);
        app = (WhispersApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in through the backend and saves nick and token as the login screen does.
     */
    protected String logIn(String nick, String password) throws Exception {
        JSONObject reply = backend.call("POST", "/api/v1/users/login",
                new JSONObject().put("nick", nick).put("password", password));
        SharedPrefUtils.getInstance(app).saveNick(reply.getString("nick"));
        SharedPrefUtils.getInstance(app).saveToken(reply.getString("token"));
        return reply.getString("token");
    }

    /**
     * Bob unlocks the corner on the server, as a completed purchase would.
     */
    protected void unlockOnServer(int cornerId) throws Exception {
        backend.call("POST", "/api/v1/purchase/unlock/" + cornerId, new JSONObject()
                .put("token", logIn("bob", "secret2")).put("purchase_token", "seeded-" + cornerId));
    }

    /**
     * Logs bob in, lets the host create LocationService, opens the radar and gives it a fix at
     * (LAT, LNG); the corners' fetch is then under way.
     */
    protected RadarActivity startRadar(Intent intent) throws Exception {
        logIn("bob", "secret2");
        Robolectric.buildService(LocationService.class).create();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        moveTo(LAT, LNG);
        return radar;
    }

    /**
     * Opens the corner from its info window on the radar's map, and waits for its detail.
     */
    protected CornerDetailActivity openDetail(int cornerId) throws Exception {
        RadarActivity radar = startRadar(null);
        await(() -> app.getCorners().size() == 4);
        radar.getMap().clickInfoWindow(app.getCornerById(cornerId).getMarker());
        CornerDetailActivity detail = Robolectric.buildActivity(CornerDetailActivity.class,
                shadowOf(radar).getNextStartedActivity()).setup().get();
        awaitLoaded(detail);
        return detail;
    }

    protected static void awaitLoaded(Activity activity) throws Exception {
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /**
     * A fix 10 s of provider time after the one before, so the provider's minimum interval lets
     * it through while the test's clock stands still.
     */
    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 10_000_000_000L);
        return location;
    }

    /**
     * The host's GPS provider reports a fix.
     */
    protected void moveTo(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(latitude, longitude));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the backend answers on its threads.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the toasts shown or waiting to be shown.
     */
    protected static List<String> toasts() {
        Object manager = ReflectionHelpers.callStaticMethod(ManagerSuperToast.class, "getInstance");
        Queue<SuperToast> queue = ReflectionHelpers.getField(manager, "mQueue");
        List<String> texts = new ArrayList<>();
        for (SuperToast toast : queue) {
            texts.add(String.valueOf(toast.getText()));
        }
        return texts;
    }

    protected void awaitToast(final int stringId) throws Exception {
        await(() -> toasts().contains(app.getString(stringId)));
    }

    protected static int centreColour(Marker marker) {
        Bitmap icon = marker.getIcon().getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /**
     * The colour of a placeholder pin's shape.
     */
    protected static int colour(int pin) {
        Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), pin);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    protected static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /**
     * The drawable resource an ImageView shows.
     */
    protected static int drawable(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }
}
