package cz.peldedex.contracts.android.whisperscorners;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.File;

import javax.net.ssl.HttpsURLConnection;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.service.LocationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its host starts it, for the tests and the launcher. The host's part comes first:
 * binding LocationService, whose onBind returns null, connects nothing on a device; a device
 * grants the manifest's permissions, has mock locations off and trusts the backend's certificate.
 * It plays the post sound for its own length, decodes no picture from invalid data, and has a
 * camera app and a media provider.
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
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.post);
            AudioInputStream wav = AudioSystem.getAudioInputStream(new BufferedInputStream(getResources().openRawResource(R.raw.post)));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, sound),
                    new ShadowMediaPlayer.MediaInfo((int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate()), 0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        shadowOf(getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        super.onCreate();
    }

    /**
     * The device's media provider, as far as a camera intent needs it: a file handed to the
     * camera is scanned, and the camera writes to the scanned file.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }
}
