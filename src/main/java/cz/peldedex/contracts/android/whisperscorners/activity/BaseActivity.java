/*
 * Base class for the app's activities, giving them shared behaviour: billing setup and release,
 * Calligraphy fonts, custom action-bar titles, drawing the user and corners on a Google Map,
 * fetching corners and handling Volley errors. requestCorners builds a request through
 * RequestFactory with this activity as the RequestFactoryListener, so results are expected in
 * onSuccessResponse or onErrorResponse, which here only log or toast. Fetched corners go through
 * addCornersToMemoryAndMap, which puts unseen ones into WhispersApplication's shared list and onto
 * the map and updates the icons of known ones that have new content. onResume and onPause report
 * visibility to WhispersApplication, and userLocationUpdated is the hook WhispersApplication calls
 * on new location fixes.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.adapter.CornersListAdapter;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactoryListener;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.model.UserMapElements;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.BitmapUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.Constants;
import cz.peldedex.contracts.android.whisperscorners.utils.DimensUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.LocationUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity implements RequestFactoryListener,
        BillingProcessor.IBillingHandler {

    /**
     * Created in onCreate and released in onDestroy; the billing callbacks at the end of the class
     * only log.
     */
    public BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the license_key string resource, and this activity receives the IBillingHandler
        // callbacks.
        this.billingProcessor = new BillingProcessor(this, getString(R.string.license_key), this);
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in
        // WhispersApplication.onCreate to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Inflates a fresh custom_actionbar view on each call and replaces the current custom view;
     * the activity must have a support action bar, as getSupportActionBar is used without a null
     * check.
     */
    public void setActionBarTitle(String title) {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
        titleTextView.setText(title);

        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        supportInvalidateOptionsMenu();
    }

    /**
     * Same as the one-argument version, also filling subtitle_text.
     */
    public void setActionBarTitle(String title, String subtitle) {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
        titleTextView.setText(title);

        TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text);
        subtitleTextView.setText(subtitle);

        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        supportInvalidateOptionsMenu();
    }

    // map logic, draw corner, draw user, zoom map, ...

    public boolean checkifLocationIsEnabled() {
        return LocationUtils.isLocationEnabled(this);
    }

    public void clearMap(GoogleMap googleMap) {
        googleMap.clear();
    }

    /**
     * Returns the three overlays bundled, because each draw method replaces its element with a new
     * object; callers must keep the returned elements and pass them in next time so the old ones
     * get removed. With a null location the passed-in elements come back unchanged.
     */
    public UserMapElements redrawUser(GoogleMap googleMap, Location userLocation, Marker userMarker,
                                      Circle nearbyCircle, Circle farestCircle) {
        if (userLocation != null) {
            userMarker = drawUser(googleMap, userLocation, userMarker);
            nearbyCircle = drawUserNearbyCircle(googleMap, userLocation, nearbyCircle);
            farestCircle = drawUserFarestCircle(googleMap, userLocation, farestCircle);
        }
        UserMapElements userMapElements = new UserMapElements();
        userMapElements.setMarker(userMarker);
        userMapElements.setNearbyCircle(nearbyCircle);
        userMapElements.setFarestCircle(farestCircle);
        return userMapElements;
    }

    /**
     * The old marker is removed before the new one is added, so only one user cursor is on the
     * map.
     */
    public Marker drawUser(GoogleMap googleMap, Location userLocation, Marker userMarker) {
        Marker returnMarker = null;
        if (userLocation != null) {
            if (userMarker != null) {
                userMarker.remove();
            }
            Bitmap cursor = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.cursor));
            // Scaled to 60 dp high, converted to pixels for the current screen density.
            cursor = BitmapUtils.scaleToFitHeight(cursor, (int) DimensUtils.pxFromDp(getApplicationContext(), 60));

            LatLng currentPosition = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            MarkerOptions userMarkerOptions = new MarkerOptions();
            userMarkerOptions.position(currentPosition);
            userMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(cursor));
            // Flat and anchored at its centre, so the cursor lies on the map surface with its
            // middle exactly on the user's position.
            userMarkerOptions.flat(true);
            userMarkerOptions.anchor(0.5f, 0.5f);
            returnMarker = googleMap.addMarker(userMarkerOptions);
        }
        return returnMarker;
    }

    /**
     * Removes the previous circle and draws one of NEARBY_RADIUS_METERS around the user. Returns
     * null when the location is null, and also when the map is null, in which case the old circle
     * has already been removed.
     */
    public Circle drawUserNearbyCircle(GoogleMap googleMap, Location userLocation, Circle nearbyCircle) {
        if (userLocation != null) {
            if (nearbyCircle != null) {
                nearbyCircle.remove();
            }

            LatLng currentPosition = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            CircleOptions userNearbyCircleOptions = new CircleOptions();
            userNearbyCircleOptions.center(currentPosition);
            userNearbyCircleOptions.radius(Constants.NEARBY_RADIUS_METERS);
            userNearbyCircleOptions.strokeColor(getResources().getColor(R.color.nearbyCircleColor));
            if (googleMap != null) {
                return googleMap.addCircle(userNearbyCircleOptions);
            }
        }
        return null;
    }

    /**
     * Same pattern as drawUserNearbyCircle, with FAREST_RADIUS_METERS and its own stroke colour.
     */
    public Circle drawUserFarestCircle(GoogleMap googleMap, Location userLocation, Circle farestCircle) {
        if (userLocation != null) {
            if (farestCircle != null) {
                farestCircle.remove();
            }

            LatLng currentPosition = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            CircleOptions userFarestCircleOptions = new CircleOptions();
            userFarestCircleOptions.center(currentPosition);
            userFarestCircleOptions.radius(Constants.FAREST_RADIUS_METERS);
            userFarestCircleOptions.strokeColor(getResources().getColor(R.color.farestCircleColor));
            if (googleMap != null) {
                return googleMap.addCircle(userFarestCircleOptions);
            }
        }
        return null;
    }

    /**
     * Centres on the location held by WhispersApplication, not on a passed-in one, and does
     * nothing until a location is known. tilt chooses 42 degrees or flat; animate chooses a 300 ms
     * animation over an instant move.
     */
    public void goToUserLocation(GoogleMap googleMap, boolean animate, boolean tilt, float zoomLevel) {
        WhispersApplication application = (WhispersApplication) getApplication();

        if (application.getUserLocation() != null) {
            int tiltVal = 0;
            if (tilt) {
                tiltVal = 42;
            }
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(application.getUserLocation().getLatitude(), application.getUserLocation().getLongitude()))
                    .tilt(tiltVal)
                    .zoom(zoomLevel).build();
            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 300, null);
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * marker must be non-null whenever latLng is, since its info window is opened before the
     * camera moves.
     */
    public void goToCornerLocation(GoogleMap googleMap, LatLng latLng, Marker marker, boolean animate, boolean tilt, float zoomLevel) {
        if (latLng != null) {
            int tiltVal = 0;
            if (tilt) {
                tiltVal = 42;
            }
            marker.showInfoWindow();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .tilt(tiltVal)
                    .zoom(zoomLevel).build();
            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 300, null);
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Chooses one of four pins from the state (0 or other) and the new-content flag, then scales
     * it to 80 dp high.
     */
    private BitmapDescriptor generateCornerIcon(Corner corner) {
        Bitmap pin;
        // state 0 is an incubating corner
        if (corner.getState() == 0) {
            if (corner.isNewContent()) {
                pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.incubating_pin_new_content));
            } else {
                pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.incubating_pin));
            }
        } else {
            if (corner.isNewContent()) {
                pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.pin_new_content));
            } else {
                pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.pin));
            }
        }
        pin = BitmapUtils.scaleToFitHeight(pin, (int) DimensUtils.pxFromDp(getApplicationContext(), 80));

        return BitmapDescriptorFactory.fromBitmap(pin);
    }

    /**
     * The snippet holds the corner id as text, so a marker can be mapped back with getCornerById.
     */
    public Marker addCornerToMap(GoogleMap googleMap, Corner corner) {
        MarkerOptions options = new MarkerOptions();
        options.position(corner.getLocation());
        options.title(corner.getName());
        options.snippet(String.valueOf(corner.getId()));
        options.icon(generateCornerIcon(corner));
        Marker marker = googleMap.addMarker(options);
        // The marker is stored on the corner so addCornersToMemoryAndMap can later swap its icon
        // when new content appears.
        corner.setMarker(marker);
        return marker;
    }

    /**
     * The camera position sets only target and zoom, so tilt and bearing go back to the builder
     * defaults; the animation uses the map's default duration.
     */
    public void zoomToLocation(GoogleMap googleMap, LatLng latLng, int zoom, boolean animate) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom).build();
        if (animate) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * A fetched corner that contains (by Corner.equals) does not find in memory is drawn and
     * stored, always when showOnlyMyCorners is false, else only if it is owned by the saved nick,
     * a favourite or unlocked. A corner not stored is seen as new on every later fetch and
     * filtered again. For a corner already in memory, a fetched copy with new content sets the
     * flag on the stored corner and swaps its marker icon; nothing here ever clears the flag.
     */
    public void addCornersToMemoryAndMap(WhispersApplication application, GoogleMap googleMap,
                                         CornersListAdapter adapter, ArrayList<Corner> newCornerList,
                                         boolean showOnlyMyCorners) {
        for (int c = 0; c < newCornerList.size(); c++) {
            if (!application.getCorners().contains(newCornerList.get(c))) {
                if (showOnlyMyCorners) {
                    // The nick is read from preferences again for each new corner in the loop.
                    String nick = SharedPrefUtils.getInstance(this).loadNick();
                    if (newCornerList.get(c).isOwned(nick) || newCornerList.get(c).isFavorite() ||
                            newCornerList.get(c).isUnlocked()) {
                        // we have our corners and corners we visited functionality
                        addCornerToMap(googleMap, newCornerList.get(c));
                        application.putCornerInMemory(adapter, newCornerList.get(c));
                    }
                } else {
                    // show all corners functionality
                    addCornerToMap(googleMap, newCornerList.get(c));
                    application.putCornerInMemory(adapter, newCornerList.get(c));
                }
                // Logged for every new corner, including ones skipped by the only-my-corners
                // filter.
                SmartLog.Log(SmartLog.LogLevel.DEBUG, "putCornerInMemory", newCornerList.get(c).getName());
            } else {
                if (newCornerList.get(c).isNewContent()) {
                    // This lookup is by id while contains above uses Corner.equals; if no stored
                    // corner has this id, nothing is updated.
                    Corner corner = application.getCornerById(newCornerList.get(c).getId());
                    if (corner != null && newCornerList.get(c).isNewContent()) {
                        corner.setNewContent(true);
                        // Relies on the stored corner having a marker from addCornerToMap; the
                        // icon is built from the fetched copy, so it reflects that copy's state.
                        corner.getMarker().setIcon(
                                generateCornerIcon(newCornerList.get(c)));
                    }
                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "putCornerInMemory", "alreadyAdded, new content");
                } else {
                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "putCornerInMemory", "alreadyAdded");
                }
            }
            SmartLog.Log(SmartLog.LogLevel.DEBUG, "cornersSize:", String.valueOf(newCornerList.size()));
        }
    }

    /**
     * Sends a request only if no fetch has been made, if REFRESH_THRESHOLD_SECONDS have passed
     * since the last one, or if memory holds no corners. With a last update at second 1000 and a
     * threshold of, say, 60, a call at 1059 does nothing and one at 1060 requests again. Without a
     * location nothing is sent and the timestamp is not touched.
     */
    void requestCorners(WhispersApplication application, Location location) {
        // request when never updated, when the refresh threshold has passed or when no corners are in memory
        if (application.getLastCornersUpdate() == 0
                || (application.getLastCornersUpdate() + Constants.REFRESH_THRESHOLD_SECONDS <= System.currentTimeMillis() / 1000)
                || application.getCorners().size() <= 0) {
            SmartLog.Log(SmartLog.LogLevel.DEBUG, "getCorners", "creatingRequest");
            SmartLog.Log(SmartLog.LogLevel.DEBUG, "memoryCorners", String.valueOf(application.getCorners().size()));
            if (location != null) {
                // Coordinates are narrowed to float for the factory, and the saved token goes with
                // the request.
                JsonObjectRequest getCornersRequest = RequestFactory.getCorners(
                        this, (float) location.getLatitude(), (float) location.getLongitude(),
                        SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
                MyRequestService.getRequestQueue().add(getCornersRequest);
                // The time is recorded when the request is queued, not when it answers, so until
                // the threshold passes further calls send nothing unless the corner list is empty.
                application.setLastCornersUpdate(WhispersApplication.NOW);
            }
        }
    }

    /**
     * Markers with no title, such as the user cursor from drawUser, get no custom window;
     * getInfoContents then also returns null, so the map shows its default window.
     */
    public GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                RelativeLayout infoWindow;
                if (marker.getTitle() != null) {
                    // Both typefaces are loaded from assets again each time a window is built.
                    Typeface italicTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.italic_font));
                    Typeface regularTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.regular_font));
                    infoWindow = new RelativeLayout(getApplicationContext());

                    View content = getLayoutInflater().inflate(R.layout.map_corner_popup, null);
                    infoWindow.addView(content);

                    TextView cornerName = (TextView) infoWindow.findViewById(R.id.corner_name);
                    cornerName.setText(marker.getTitle());
                    cornerName.setTypeface(italicTypeface);

                    TextView showDetail = (TextView) infoWindow.findViewById(R.id.show_detail);
                    showDetail.setTypeface(regularTypeface);
                } else {
                    infoWindow = null;
                }

                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };

        return infoWindowAdapter;
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "response", String.valueOf(response));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        JSONObject jsonError = responseError(error, BaseActivity.this);
        SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonResponse", String.valueOf(jsonError));

        // Used when the body is missing, is not JSON or has no "error" key.
        String errorMessage = "Server error!";
        if (jsonError != null) {
            try {
                if (jsonError.has("error")) {
                    errorMessage = jsonError.getString("error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (errorMessage != null) {
            SuperToast.create(getApplicationContext(), errorMessage, SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED)).show();
        }

        SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonError", String.valueOf(jsonError));
    }

    /**
     * Static so it can run with any Context. First reports the error kind: a toast for timeouts
     * and lost connections, a log for the rest. NoConnectionError is a NetworkError in Volley, so
     * it must be tested before the NetworkError branch. Then it parses the response body as JSON
     * and returns null when there is no body or it is not valid JSON.
     */
    public static JSONObject responseError(VolleyError volleyError, Context context){
        if(volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError){
            SuperToast.create(context, context.getString(R.string.exception_network_timeout),
                    SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED)).show();
        } else if(volleyError instanceof AuthFailureError){
            SmartLog.Log(SmartLog.LogLevel.ERROR, "AuthFailureError", String.valueOf(volleyError));
        } else if(volleyError instanceof ServerError){
            SmartLog.Log(SmartLog.LogLevel.ERROR, "ServerError", String.valueOf(volleyError));
        } else if(volleyError instanceof NetworkError){
            SmartLog.Log(SmartLog.LogLevel.ERROR, "NetworkError", String.valueOf(volleyError));
        } else if(volleyError instanceof ParseError){
            SmartLog.Log(SmartLog.LogLevel.ERROR, "ParseError", String.valueOf(volleyError));
        }

        JSONObject errors = null;
        try {
            if (volleyError != null && volleyError.networkResponse != null &&
                    volleyError.networkResponse.data != null){
                SmartLog.Log(SmartLog.LogLevel.ERROR, "error", new String(volleyError.networkResponse.data));
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String errorJSONVal = new String(volleyError.networkResponse.data);
                errors = new JSONObject(errorJSONVal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errors;
    }

    /**
     * Expects "error" to be an object whose named field is an array, and returns its first entry.
     * If "error" is missing or of another type, the exception is caught and null is returned; with
     * no body at all null is returned too.
     */
    public String getFirstError(JSONObject jsonError, String errorName) {
        String error = null;
        try {
            JSONObject errors = jsonError != null ? jsonError.getJSONObject("error") : new JSONObject();
            if (errors.has(errorName)) {
                JSONArray nameErrors = errors.getJSONArray(errorName);
                // Only the first message for the field is returned; later ones are dropped.
                error = nameErrors.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "onResume", "now");

        ((WhispersApplication) getApplication()).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((WhispersApplication) getApplication()).activityPaused();
    }

    /**
     * Empty hook called by WhispersApplication.setUserLocation on registered activities, which can
     * override it to react to new fixes.
     */
    public void userLocationUpdated() {
    }

    /**
     * Only logs the purchase; no purchase state is stored here.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        SmartLog.Log(SmartLog.LogLevel.INFO, "onProductPurchased", "now");
        SmartLog.Log(SmartLog.LogLevel.DEBUG, productId, details.toString());
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "orderId", details.orderId);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "responseData", details.purchaseInfo.responseData);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        SmartLog.Log(SmartLog.LogLevel.INFO, "onPurchaseHistoryRestored", "now");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        SmartLog.Log(SmartLog.LogLevel.ERROR, "onBillingError", Integer.toString(errorCode));
    }

    @Override
    public void onBillingInitialized() {
        SmartLog.Log(SmartLog.LogLevel.INFO, "onBillingInitialized", "now");
    }
}
