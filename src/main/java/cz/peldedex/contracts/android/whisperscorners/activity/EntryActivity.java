/*
 * Shows the landing screen for users without a saved token: a map preview with fixed sample
 * corners, plus buttons that lead to the tutorial, to login and to an external privacy page.
 * onStart checks the stored token first and, when one exists, jumps straight to the radar screen
 * and closes this one. onCreate inflates the layout, asks for the map asynchronously, wires the
 * buttons and hides the action bar. The map is only set up later in onMapReady, once the fragment
 * delivers it, where the camera is placed and the preview user and corners are drawn through
 * inherited helpers.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

public class EntryActivity extends BaseActivity implements OnMapReadyCallback {

    private Button howItWorksButton;
    private Button joinInButton;
    private TextView privacyLink;

    /**
     * Position of the preview user marker, set only in onMapReady.
     */
    private LatLng userLatLng;
    /**
     * Camera target, slightly apart from the user marker so the marker is not dead centre.
     */
    private LatLng mapViewLatLng;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so a token saved by the login screen
        // also redirects here. finish() keeps this screen out of the back stack so Back from the
        // radar screen does not land here.
        if (SharedPrefUtils.getInstance(getApplicationContext()).loadToken() != null) {
            Intent radar = new Intent(this, RadarActivity.class);
            startActivity(radar);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // The cast needs R.id.map in the layout to be a SupportMapFragment. getMapAsync returns at
        // once and calls onMapReady later, so no map state exists when onCreate ends.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        getUI();
        setupUI();

        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices keep an opaque status
        // bar.
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    private void getUI() {
        howItWorksButton = (Button) findViewById(R.id.how_it_works);
        joinInButton = (Button) findViewById(R.id.join_in);
        privacyLink = (TextView) findViewById(R.id.privacy_policy_link);
    }

    private void setupUI() {

        howItWorksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tutorial = new Intent(EntryActivity.this, TutorialActivity.class);
                startActivity(tutorial);
            }
        });

        joinInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login = new Intent(EntryActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK destroys this screen and makes login the root
                // of the task. This is why LoginActivity restarts EntryActivity itself on Back and
                // Up. The following overridePendingTransition(0, 0) suppresses the switch
                // animation.
                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login);
                overridePendingTransition(0, 0);
            }
        });

        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = "http://app.example/privacy/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // All gestures are turned off first and then scrolling alone is turned back on. In that
        // order the preview can be panned but not zoomed, tilted or rotated; reversing the two
        // calls would leave scrolling off.
        map.setMyLocationEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);

        map.setInfoWindowAdapter(createInfoWindowAdapter());

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping an info window never opens the corner. It only shows a 2750 ms toast
                // asking the user to register.
                SuperToast.create(EntryActivity.this, getString(R.string.register_to_view_content), SuperToast.Duration.MEDIUM).show();
            }
        });

        userLatLng = new LatLng(50.083439, 14.407910);
        mapViewLatLng = new LatLng(50.082956, 14.407371);

        map.moveCamera(CameraUpdateFactory.newLatLng(mapViewLatLng));

        // This position replaces the plain move above: same target, zoom 17 and 42 degrees of
        // tilt.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(mapViewLatLng)
                .zoom(17f)
                .tilt(42f)
                .build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // redrawUser takes a Location, so one is built from the fixed coordinates. Only latitude
        // and longitude are set, and the provider string is just a label.
        Location userMapLocation = new Location("dummy");
        userMapLocation.setLatitude(userLatLng.latitude);
        userMapLocation.setLongitude(userLatLng.longitude);

        redrawUser(map, userMapLocation, null, null, null);

        // Sample corners shown on the entry screen
        addCornerToMap(map, new Corner(0, "Hipster Whale", new LatLng(50.083488, 14.408666), 1, null, "", "", false, false, false, null, null));
        addCornerToMap(map, new Corner(0, "U mlejna", new LatLng(50.082693, 14.406978), 1, null, "", "", false, false, true, null, null));
        addCornerToMap(map, new Corner(0, "Na tajňáka", new LatLng(50.083679, 14.406723), 0, null, "", "", false, false, true, null, null));
        addCornerToMap(map, new Corner(0, "Lanovka!", new LatLng(50.082772, 14.404291), 0, null, "", "", false, false, false, null, null));
        addCornerToMap(map, new Corner(0, "U Pepika na dvorku", new LatLng(50.081469, 14.405814), 0, null, "", "", false, false, false, null, null));
        addCornerToMap(map, new Corner(0, "Best Cinema EWA!", new LatLng(50.082019, 14.409901), 0, null, "", "", false, false, true, null, null));
        addCornerToMap(map, new Corner(0, "Death Hipster Whale XOXO", new LatLng(50.084508, 14.411160), 1, null, "", "", false, false, true, null, null));
    }
}
