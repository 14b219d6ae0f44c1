package cz.peldedex.contracts.android.whisperscorners;

import android.Manifest;
import android.content.ComponentName;
import android.provider.Settings;

import org.robolectric.shadows.ShadowApplication;

import javax.net.ssl.HttpsURLConnection;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.service.LocationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its host starts it, for the tests and the launcher. The host's part comes first:
 * binding LocationService, whose onBind returns null, connects nothing on a device; a device
 * grants the manifest's permissions, has mock locations off and trusts the backend's certificate.
 */
public class TestWhispersApplication extends WhispersApplication {

    @Override
    public void onCreate() {
        ShadowApplication host = shadowOf(this);
        host.declareComponentUnbindable(new ComponentName(this, LocationService.class));
        host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(Backend.sslContext().getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
