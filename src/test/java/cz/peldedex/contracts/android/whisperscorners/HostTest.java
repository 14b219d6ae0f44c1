package cz.peldedex.contracts.android.whisperscorners;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.github.johnpersano.supertoasts.ManagerSuperToast;
import com.github.johnpersano.supertoasts.SuperToast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test from the app as Robolectric creates it, with the backend stand-in loaded from
 * its seed. The user stands at (LAT, LNG): the seed's "Old Town Clock" (corner 1) is 40 m away,
 * "Quiet Yard" (2, incubating) 93 m, "River Bench" (3) 494 m, "Hill Tower" (4, sponsored) 1.4 km
 * and "Castle Steps" (5) 3.5 km.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected static final double LAT = 50.08350;
    protected static final double LNG = 14.40790;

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

    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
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
}
