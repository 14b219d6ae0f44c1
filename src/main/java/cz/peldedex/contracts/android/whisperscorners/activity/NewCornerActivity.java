/*
 * Lets the user place a draft corner on a map near their own position and submit it with a name.
 * onCreate loads the views and asks for the map asynchronously. onMapReady then sets up the map,
 * draws the nearby circle, puts a draft marker at the app's stored user location and moves the
 * marker on every tap. addNewCornerMarker picks a valid or invalid pin by distance from the user
 * and switches the done menu item to match; location updates from the base class redraw the circle
 * and recheck a tapped marker. Done posts the name and marker position through the shared Volley
 * queue; success toasts and finishes, an error puts the server's message on the name field.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.BitmapUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.Constants;
import cz.peldedex.contracts.android.whisperscorners.utils.DimensUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NewCornerActivity extends BaseActivity implements OnMapReadyCallback {

    private ActionBar actionBar;
    private GoogleMap map;
    /**
     * Returned by drawUserNearbyCircle and handed back to it on the next redraw, both on map ready
     * and on each location update.
     */
    private Circle nearbyCircle;
    private WhispersApplication app;
    /**
     * Options of the most recently placed draft marker; postNewCorner reads the submitted
     * coordinates from here, not from newCornerLatLng.
     */
    private MarkerOptions newCornerOptions;
    private Marker newCorner;
    /**
     * Set only by map taps, so it stays null while the marker still sits at the initial user
     * position.
     */
    private LatLng newCornerLatLng;
    private Menu optionsMenu;
    private EditText cornerName;
    private boolean cornerValid = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The registration with the application lasts only while the activity is resumed; onPause
        // clears it again.
        app.setNewCornerActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_corner_activity);
        app = (WhispersApplication) getApplication();

        getUI();
        setupUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.setNewCornerActivity(null);
    }

    private void getUI(){
        cornerName = (EditText)findViewById(R.id.corner_name_edit);
        actionBar = getSupportActionBar();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map field stays null until onMapReady runs.
        mapFragment.getMapAsync(this);
    }

    private void setupUI(){
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        setActionBarTitle(getString(R.string.new_corner), getString(R.string.new_corner_hint));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                postNewCorner();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so addNewCornerMarker can toggle the done item; it is null until the menu is built,
        // which may happen after the first marker is placed.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.setMyLocationEnabled(false);

        // Every gesture is turned off first and then only zoom and scroll are turned back on, so
        // tilt and rotate stay disabled.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);

        map.setBuildingsEnabled(false);

        this.map = map;
        nearbyCircle = drawUserNearbyCircle(map, app.getUserLocation(), nearbyCircle);

        // The first marker uses the current user position, so its distance is 0 and it counts as
        // valid; newCornerLatLng is not set here.
        addNewCornerMarker(map, new LatLng(app.getUserLocation().getLatitude(), app.getUserLocation().getLongitude()));

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean doNotMoveCameraToCenterMarker = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so the map skips its default action of
                // centering on the marker and opening its info window.
                return doNotMoveCameraToCenterMarker;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                newCornerLatLng = latLng;
                // Each tap replaces the draft marker and rechecks its distance from the user.
                addNewCornerMarker(map, newCornerLatLng);
            }
        });

        goToUserLocation(map, false, false, 18f);

        // Existing corners from the application are drawn as well, for reference while placing the
        // new one.
        for (Corner corner: app.getCorners()){
            addCornerToMap(map, corner);
        }
    }

    @Override
    public void userLocationUpdated() {
        super.userLocationUpdated();
        nearbyCircle = drawUserNearbyCircle(map, app.getUserLocation(), nearbyCircle);
        // Only a tapped position is rechecked; a marker still at its initial spot is left as it
        // is.
        if (newCornerLatLng != null){
            addNewCornerMarker(map, newCornerLatLng);
        }
    }

    private void addNewCornerMarker(GoogleMap map, LatLng latLng){
        // Removing the old marker first keeps at most one draft marker on the map.
        if (newCorner != null){
            newCorner.remove();
        }

        newCornerOptions = new MarkerOptions();
        newCornerOptions.position(latLng);

        // distanceBetween writes the distance in metres to index 0 and the bearings to 1 and 2. A
        // tap 0.001 degrees of latitude north of the user, for example, gives about 111 m.
        float[] distance = new float[3];
        Location.distanceBetween(app.getUserLocation().getLatitude(), app.getUserLocation().getLongitude(), latLng.latitude, latLng.longitude, distance);

        SmartLog.Log(SmartLog.LogLevel.DEBUG, "distance", String.valueOf(distance));

        // a new corner is only valid within 120 m of the user
        if (distance[0] <= Constants.NEARBY_RADIUS_METERS){
            Bitmap pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.pin_new_corner));
            // The pin is scaled to a height of 80 dp, converted to pixels for this screen.
            pin = BitmapUtils.scaleToFitHeight(pin, (int) DimensUtils.pxFromDp(getApplicationContext(), 80));
            newCornerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin));

            // If the menu does not exist yet, the valid pin is still shown, but done and
            // cornerValid are left unchanged.
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.done).setEnabled(true);
                cornerValid = true;
            }
        } else {
            Bitmap pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.pin_new_corner_invalid));
            pin = BitmapUtils.scaleToFitHeight(pin, (int)DimensUtils.pxFromDp(getApplicationContext(), 80));
            newCornerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin));

            optionsMenu.findItem(R.id.done).setEnabled(false);
            cornerValid = false;
        }

        newCorner = map.addMarker(newCornerOptions);
    }

    private void postNewCorner(){
        // The name is sent as typed; the server checks it, and onErrorResponse shows its message
        // on this field.
        String name = cornerName.getText().toString();
        // The position is read from the options of the last placed marker; before the map has
        // placed one, nothing is sent. It is narrowed to float below, which costs precision past
        // about seven significant digits.
        if (newCornerOptions == null) return;
        double latitude = newCornerOptions.getPosition().latitude;
        double longitude = newCornerOptions.getPosition().longitude;
        JsonObjectRequest newCornerRequest = RequestFactory.newCorner(this, name, (float)latitude, (float)longitude, SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
        MyRequestService.getRequestQueue().add(newCornerRequest);
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        SmartLog.Log(SmartLog.LogLevel.INFO, "response", String.valueOf(response));
        switch (requestType){
            case NEW_CORNER:
                // A missing field in the response is only printed, and the toast and finish below
                // still run.
                Corner newCorner = new Corner();
                try {
                    newCorner.setId(response.getInt("id"));
                    newCorner.setName(response.getString("name"));
                    newCorner.setLocation(new LatLng(response.getDouble("latitude"), response.getDouble("longitude")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Passing 0 clears the cached corners, so the list is fetched again.
                app.setLastCornersUpdate(0);

                // The toast is created with a duration of 0.
                SuperToast.create(getApplicationContext(), getString(R.string.corner_added_for_aproval), 0, Style.getStyle(Style.GREEN)).show();
                finish();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        JSONObject jsonError = responseError(exception, this);
        // getFirstError takes the first message the server gave for "name".
        cornerName.setError(getFirstError(jsonError, "name"));
    }
}
