/*
 * Robolectric tests for the login, register and forgotten-password screens, each driven the way a
 * user would, by typing into fields and pressing the done menu item, then waiting for the
 * asynchronous server answer. Success is checked in three places: the saved preferences, the
 * activity finishing or its next started intent, and sometimes the backend itself. Failures must
 * show the server's text or the network toast, leave the screen open and save no token. The two
 * static helpers are package-visible so DetailTest can reuse them.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.activity.ForgottenPassword;
import cz.peldedex.contracts.android.whisperscorners.activity.LoginActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RegisterActivity;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3, 4, 5 and 20: register, log in, forgotten password and network errors.
 */
public class AccountTest extends HostTest {

    /**
     * Sets the whole text of the EditText with this id, replacing anything typed before; the view
     * must be an EditText or the cast fails.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses the done menu item through the shadow, so the activity's own menu handler runs
     * exactly as on a tap.
     */
    static void done(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.done);
    }

    @Test
    public void registerSavesTheAccountAndLoginOpensTheRadar() throws Exception {
        // Starting from login lets the register screen be built from the intent login itself
        // starts, so its result can be handed back to login later.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.dont_have_account).performClick();
        Intent registerIntent = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();

        type(register, R.id.nickname, "carol");
        type(register, R.id.email, "carol@example.com");
        type(register, R.id.password, "secret3");
        done(register);
        // Registration answers asynchronously; the register screen finishing is the sign that the
        // server accepted it.
        await(register::isFinishing);

        SharedPrefUtils prefs = SharedPrefUtils.getInstance(app);
        assertEquals("carol", prefs.loadNick());
        assertEquals("carol@example.com", prefs.loadEmail());
        // The saved token is proven on the backend directly: listing corners around the test
        // position with it must come back without an error key.
        assertFalse(backend.call("GET", "/api/v1/corners/index", new JSONObject().put("token", prefs.loadToken())
                .put("latitude", LAT).put("longitude", LNG).put("radius", 2)).has("error"));
        assertEquals(1, shadowOf(register).getResultCode());

        // Result code 1 is what register set above; handing it back to login must make login open
        // the radar.
        shadowOf(login).receiveResult(registerIntent, 1, null);
        assertEquals(RadarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerShowsFieldErrorsOnTheirInputs() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A nick already in use with a free email, so only the nickname field may carry the
        // server's message.
        type(register, R.id.nickname, "alice");
        type(register, R.id.email, "carol@example.com");
        type(register, R.id.password, "secret3");
        done(register);

        EditText nickname = (EditText) register.findViewById(R.id.nickname);
        await(() -> nickname.getError() != null);
        assertEquals("has already been taken", nickname.getError().toString());
        assertNull(((EditText) register.findViewById(R.id.email)).getError());
        assertFalse(register.isFinishing());
        // A refused registration saves no token.
        assertNull(SharedPrefUtils.getInstance(app).loadToken());
    }

    @Test
    public void loginSavesNickAndTokenAndOpensTheRadar() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.nickname, "bob");
        type(login, R.id.password, "secret2");
        done(login);
        await(login::isFinishing);

        // Login saves the nick and some token; the token's value comes from the server, so only
        // its presence is checked.
        assertEquals("bob", SharedPrefUtils.getInstance(app).loadNick());
        assertTrue(SharedPrefUtils.getInstance(app).loadToken() != null);
        assertEquals(RadarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the password travels encrypted
        assertTrue(RequestFactory.login(login, "bob", "secret2").getUrl().startsWith("https://"));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheServersText() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.nickname, "bob");
        type(login, R.id.password, "wrong");
        done(login);

        // The toast text is the server's own message, not an app string.
        await(() -> toasts().contains("Wrong nick or password"));
        assertFalse(login.isFinishing());
        assertNull(SharedPrefUtils.getInstance(app).loadToken());
    }

    @Test
    public void forgottenPasswordConfirmsAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        ForgottenPassword screen = Robolectric.buildActivity(ForgottenPassword.class).setup().get();
        type(screen, R.id.email, "nobody@example.com");
        done(screen);
        await(() -> toasts().contains("No user with this e-mail"));
        assertFalse(screen.isFinishing());

        // The same screen stays usable after a refusal, so a second, known email is tried on it.
        type(screen, R.id.email, "bob@example.com");
        done(screen);
        awaitToast(R.string.password_recovery);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheNetworkToastOnEachAccountScreen() throws Exception {
        // With the backend stopped every request fails; the finally block restarts it with the
        // seed data so other tests see the usual state.
        Backend.stop();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            ForgottenPassword forgotten = Robolectric.buildActivity(ForgottenPassword.class).setup().get();
            // All three screens submit before any waiting, so their failures arrive together.
            done(login);
            done(register);
            done(forgotten);
            // Expected count: two toasts from login plus one each from register and forgotten
            // password makes four.
            String timeout = app.getString(R.string.exception_network_timeout);
            // Login shows it twice: once in BaseActivity, once in its own handler.
            await(() -> Collections.frequency(toasts(), timeout) == 4);
            // Progress indicators must be hidden again after the failure.
            assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
            assertEquals(View.GONE, register.findViewById(R.id.progress).getVisibility());
            assertFalse(login.isFinishing() || register.isFinishing() || forgotten.isFinishing());
        } finally {
            Backend.start(Backend.SEED);
        }
    }
}
