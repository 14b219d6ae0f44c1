/*
 * Shows one corner and its whisps. The corner id comes from the launching intent and must already
 * exist in the application's corner cache, which supplies the title. A detail request is sent with
 * the user's location and saved token. Every server reply comes back through onSuccessResponse,
 * keyed by RequestType, and fills the map, whisp list, icons and sponsor block. Favorite, unlock,
 * new-whisp and sponsor actions each end in another request or a refetch of the detail. The corner
 * field is null until the first GET_CORNER reply, and the button handlers read it. The application
 * holds this activity only while it is in the foreground.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.clans.fab.FloatingActionButton;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.adapter.WhispsAdapter;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.factory.ResponseFactory;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.model.UserMapElements;
import cz.peldedex.contracts.android.whisperscorners.model.Whisp;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.Constants;
import cz.peldedex.contracts.android.whisperscorners.utils.DimensUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;
import cz.peldedex.contracts.android.whisperscorners.view.ExpandedListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with a detail of a Corner, including selected Whisps
 */

public class CornerDetailActivity extends BaseActivity implements OnMapReadyCallback {

    public static String WHISP_ID = "whisp_id";
    /**
     * Intent extra key read in onCreate and passed on to NewWhispActivity, SponsorActivity and
     * ReportActivity.
     */
    public static String CORNER_ID = "corner_id";

    /**
     * Read from the intent extras; 0 is treated as no corner and closes the activity.
     */
    private int cornerId;
    private WhispersApplication app;
    private Bundle extras;
    private FloatingActionButton fab;
    private ExpandedListView whispsView;
    private WhispsAdapter whispsAdapter;
    /**
     * Replaced by the corner's own list on every GET_CORNER reply.
     */
    private ArrayList<Whisp> whisps;
    private ImageView favorite, unlock, sponsor, share;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Set only by a GET_CORNER reply and replaced on each refetch; its favorite and unlocked flags
     * are also changed locally after the matching server replies.
     */
    private Corner corner;
    private RelativeLayout progress, whispsWrapper;
    private String cornerName;
    /**
     * userOldLocation holds the location last passed to updateUI, so the next update can be
     * compared with it.
     */
    private Location userLocation, userOldLocation;
    /**
     * Holds the user's marker and two circles; redrawUser returns the new set, which replaces this
     * one.
     */
    private UserMapElements userMapElements;
    private TextView sponsorText, sponsorLink;
    /**
     * Default display width in pixels, measured once in onCreate.
     */
    private int displayWidth;
    /**
     * Request code for SponsorActivity; the new-whisp screen uses NewWhispActivity.POSTED, and an
     * OK result from either triggers a refetch.
     */
    private static final int SPONSORING = 300;

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume and onCreate, so the application never keeps this activity
        // registered while it is paused.
        app.setCornerDetailActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setCornerDetailActivity(CornerDetailActivity.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the whisp list width for the new orientation on the existing views.
        setWhispsWidth(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        app = ((WhispersApplication)this.getApplication());
        app.setCornerDetailActivity(CornerDetailActivity.this);

        extras = getIntent().getExtras();
        // getInt yields 0 when the key is absent, which the check below treats as invalid.
        cornerId = extras.getInt(CORNER_ID);

        whisps = new ArrayList<Whisp>();
        // The cached corner supplies the title before the full detail arrives.
        if (cornerId != 0 && app.getCornerById(cornerId) != null) {
            cornerName = app.getCornerById(cornerId).getName();

            userLocation = app.getUserLocation();

            String token = SharedPrefUtils.getInstance(this.getApplicationContext()).loadToken();
            // Coordinates are narrowed to float for the request; the reply is handled in
            // onSuccessResponse or onErrorResponse.
            JsonObjectRequest cornerRequest = RequestFactory.getCornerDetail(CornerDetailActivity.this,
                    cornerId, (float) userLocation.getLatitude(), (float) userLocation.getLongitude(), token);

            MyRequestService.getRequestQueue().add(cornerRequest);
        }
        else {
            // An unknown or missing corner closes the activity without sending any request.
            finish();
        }

        userMapElements = new UserMapElements();

        // The layout must be inflated before getUI looks up its views.
        setContentView(R.layout.corner_detail);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;

        getUI();
        setupUI();
    }

    private void getUI() {
        // getMapAsync later calls onMapReady to draw the user, while the map kept in the field is
        // what the corner replies draw on.
        mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));
        mapFragment.getMapAsync(CornerDetailActivity.this);
        map = mapFragment.getMap();
        fab = (FloatingActionButton)findViewById(R.id.fab);
        whispsView = (ExpandedListView)findViewById(R.id.whisps);
        favorite = (ImageView)findViewById(R.id.favorite);
        progress = (RelativeLayout)findViewById(R.id.progress);
        whispsWrapper = (RelativeLayout)findViewById(R.id.whisps_wrapper);
        unlock = (ImageView)findViewById(R.id.unlock);
        sponsor = (ImageView)findViewById(R.id.sponsor);
        sponsorText = (TextView)findViewById(R.id.sponsor_text);
        sponsorLink = (TextView)findViewById(R.id.sponsor_link);
        share = (ImageView)findViewById(R.id.share);
    }

    private void setupUI() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(cornerName);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newWhisp = new Intent(CornerDetailActivity.this, NewWhispActivity.class);
                newWhisp.putExtra(CORNER_ID, cornerId);
                // The POSTED request code is matched in onActivityResult to refetch the corner after
                // a whisp is posted.
                startActivityForResult(newWhisp, NewWhispActivity.POSTED);
            }
        });

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice follows the local flag, which changes only after the server confirms.
                // Taps made before the reply arrives send the same request again; taps before the
                // corner has loaded do nothing.
                if (corner == null) return;
                if (!corner.isFavorite()) {
                    Request addCornerToFavorites = RequestFactory.addCornerToFavorites(CornerDetailActivity.this,
                            cornerId,
                            (float)app.getUserLocation().getLatitude(), (float)app.getUserLocation().getLongitude(),
                            SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
                    MyRequestService.getRequestQueue().add(addCornerToFavorites);
                }
                else {
                    Request removeCornerFromFavorites = RequestFactory.removeCornerFromFavorites(CornerDetailActivity.this, cornerId,
                            SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
                    MyRequestService.getRequestQueue().add(removeCornerFromFavorites);
                }
            }
        });

        // Stays visible until a GET_CORNER reply or an error hides it.
        progress.setVisibility(View.VISIBLE);

        setWhispsWidth(getResources().getConfiguration().orientation);

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an unlocked corner does nothing; a completed purchase arrives in
                // onProductPurchased. Taps before the corner has loaded do nothing.
                if (corner != null && !corner.isUnlocked()) {
                    // state 0 means the corner is still incubating
                    if (corner.getState() != 0) {
                        billingProcessor.purchase(CornerDetailActivity.this, "unlock_corner");
                    } else {
                        SuperToast.create(getApplicationContext(), getString(R.string.corner_is_incubating_unlock),
                                SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED)).show();
                    }
                }
            }
        });

        sponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unsponsored corners open SponsorActivity; for sponsored ones the button is
                // also hidden once the detail loads. Taps before it loads do nothing.
                if (corner != null && corner.getSponsor() == null) {
                    if (corner.getState() != 0) {
                        Intent sponsor = new Intent(CornerDetailActivity.this, SponsorActivity.class);
                        sponsor.putExtra(CORNER_ID, cornerId);
                        startActivityForResult(sponsor, SPONSORING);
                    }  else {
                        SuperToast.create(getApplicationContext(), getString(R.string.corner_is_incubating_sponsor),
                                SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED)).show();
                    }
                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares plain text with the corner's link and a subject of the app name, a dash
                // and the corner name.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "http://app.example/corners/" + cornerId);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + cornerName);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is a static preview: no own-location layer, no gestures and no compass, but the
        // map toolbar stays on.
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(true);

        // Passes the previous marker and circles so redrawUser can replace them, and keeps the
        // returned set for the next redraw.
        userMapElements = redrawUser(googleMap, app.getUserLocation(), userMapElements.getMarker(), userMapElements.getNearbyCircle(), userMapElements.getFarestCircle());

        googleMap.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    @Override
    public void userLocationUpdated() {
        super.userLocationUpdated();
        // userOldLocation is assigned after updateUI, so inside updateUI it still holds the
        // previous location.
        if (app.getUserLocation() != null) {
            updateUI(app.getUserLocation());
            userOldLocation = app.getUserLocation();
        }
    }

    private void updateUI(Location userLocation) {
        // Compares Location object references, not coordinates.
        if (userLocation != userOldLocation) {
            // Does nothing until a corner with a location has been loaded.
            if (corner != null && corner.getLocation() != null) {
                // For a locked corner, posting is enabled only when distanceToUser is below 120.
                // For example, 119 enables the button and 120 disables it, while an unlocked
                // corner always enables it.
                if (!corner.isUnlocked()) {
                    if (corner.distanceToUser(app.getUserLocation()) >= Constants.NEARBY_RADIUS_METERS) {
                        fab.setEnabled(false);
                    } else {
                        fab.setEnabled(true);
                    }
                }
                else {
                    fab.setEnabled(true);
                }
            }
        }
    }

    private void setWhispsWidth(int orientation) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float ydp = metrics.heightPixels / metrics.density;
        // Screen width in dp, for example 1080 px at density 3 gives 360 dp.
        float xdp = metrics.widthPixels / metrics.density;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)whispsWrapper.getLayoutParams();
        // If the width fits within the orientation's maximum, the list fills its parent. Otherwise
        // it is fixed at that maximum, converted back to pixels; a maximum of 600 on an 800 dp
        // screen gives pxFromDp(600).
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (xdp <= getResources().getInteger(R.integer.whisps_maxwidth_land)) {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            else {
                params.width = (int)DimensUtils.pxFromDp(getApplicationContext(),getResources().getInteger(R.integer.whisps_maxwidth_land));
            }
        }
        else {
            if (xdp <= getResources().getInteger(R.integer.whisps_maxwidth_port)) {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            else {
                params.width = (int)DimensUtils.pxFromDp(getApplicationContext(),getResources().getInteger(R.integer.whisps_maxwidth_port));
            }
        }
        // Setting the params again makes the layout pick up the changed width.
        whispsWrapper.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater( ).inflate( R.menu.report, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes this screen instead of navigating to a parent.
                finish();
                break;
            case R.id.report:
                Intent report = new Intent(CornerDetailActivity.this, ReportActivity.class);
                report.putExtra(CORNER_ID, cornerId);
                startActivity(report);
                break;
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    public GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning an empty layout as the whole window replaces the default window, and
                // the Maps API then never calls getInfoContents.
                RelativeLayout layout = new RelativeLayout(getApplicationContext());
                return layout;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);

        switch (requestType) {
            case GET_CORNER:
                // Runs for the first load and for every refetch, so corner, whisps and all widgets
                // are rebuilt from this reply.
                corner = ResponseFactory.parseCornerDetail(response);

                // Clearing first keeps a refetch from duplicating markers; the camera then zooms
                // to level 17 on the corner.
                clearMap(map);
                addCornerToMap(map, corner);
                zoomToLocation(map, corner.getLocation(), 17, false);

                whisps = corner.getWhisps();
                // A new adapter is built for each reply instead of updating the old one.
                whispsAdapter = new WhispsAdapter(getApplicationContext(), this, whisps);
                whispsView.setAdapter(whispsAdapter);
                whispsView.setExpanded(true);
                whispsAdapter.notifyDataSetChanged();
                whispsView.invalidate();

                SmartLog.Log(SmartLog.LogLevel.DEBUG, "corner.isFavorite()", String.valueOf(corner.isFavorite()));
                SmartLog.Log(SmartLog.LogLevel.DEBUG, "corner.isUnlocked()", String.valueOf(corner.isUnlocked()));

                // Star and lock icons follow the server's flags in this reply.
                if (corner.isFavorite()) favorite.setImageDrawable(getResources().getDrawable(R.drawable.star_full));
                else favorite.setImageDrawable(getResources().getDrawable(R.drawable.star_empty));

                if (corner.isUnlocked()) unlock.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
                else unlock.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));

                // A sponsored corner hides the sponsor button and shows the sponsor text plus an
                // underlined link.
                if (corner.getSponsor() != null) {
                    sponsor.setVisibility(View.GONE);
                    sponsorText.setText(corner.getSponsorText());
                    sponsorLink.setText(corner.getSponsorLink());
                    sponsorLink.setPaintFlags(sponsorLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    sponsorLink.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the corner at click time, so the link comes from the latest
                            // reply.
                            String link = corner.getSponsorLink();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(browserIntent);
                        }
                    });
                }

                progress.setVisibility(View.GONE);
                break;
            case ADD_CORNER_TO_FAVORITES:
                SuperToast.create(getApplicationContext(), getString(R.string.corner_added_to_favorites),
                        SuperToast.Duration.MEDIUM, Style.getStyle(Style.GREEN)).show();
                favorite.setImageDrawable(getResources().getDrawable(R.drawable.star_full));
                // Updating the local flag makes the next tap on the star send the opposite
                // request.
                corner.setFavorite(true);
                break;
            case REMOVE_CORNER_FROM_FAVORITES:
                SuperToast.create(getApplicationContext(), getString(R.string.corner_removed_from_favorites),
                        SuperToast.Duration.MEDIUM, Style.getStyle(Style.GREEN)).show();
                favorite.setImageDrawable(getResources().getDrawable(R.drawable.star_empty));
                corner.setFavorite(false);
                break;
            case UNLOCK_CORNER:
                SuperToast.create(getApplicationContext(), getString(R.string.corner_unlocked),
                        SuperToast.Duration.MEDIUM, Style.getStyle(Style.GREEN)).show();
                // Consumes the product so "unlock_corner" can be bought again for another corner.
                billingProcessor.consumePurchase("unlock_corner");
                corner.setUnlocked(true);
                // The cached corner is updated too, so code reading the application's cache sees
                // the unlock.
                app.getCornerById(cornerId).setUnlocked(true);
                progress.setVisibility(View.GONE);
                unlock.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        super.onErrorResponse(exception);
        // Takes the first message under error.purchase_token in the server's error body, if the
        // body has that shape; otherwise error stays null.
        String error = null;
        try {
            if (responseError(exception, this) != null) {
                error = responseError(exception, this).getJSONObject("error").getJSONArray("purchase_token").get(0).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When the server reports this purchase token as already taken, the product is consumed so
        // a new purchase can start.
        if (error != null && error.equals("has already been taken")) {
            billingProcessor.consumePurchase("unlock_corner");
        }
        // Any error hides the progress view, including one for the initial detail request.
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a whisp is posted or sponsoring succeeds, the detail is fetched again and the
        // GET_CORNER branch redraws everything.
        if ((requestCode == NewWhispActivity.POSTED || requestCode == SPONSORING) && resultCode == RESULT_OK) {
            progress.setVisibility(View.VISIBLE);
            SmartLog.Log(SmartLog.LogLevel.DEBUG, "onActivityResult", "whispPosted or sponsoring");
            JsonObjectRequest refreshWhisps = RequestFactory.getCornerDetail(CornerDetailActivity.this,
                    cornerId,
                    (float)app.getUserLocation().getLatitude(), (float)app.getUserLocation().getLongitude(),
                    SharedPrefUtils.getInstance(CornerDetailActivity.this).loadToken());
            MyRequestService.getRequestQueue().add(refreshWhisps);
        }

        // Every result is also offered to the billing processor, which needs it to finish a
        // purchase flow.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        super.onProductPurchased(productId, details);

        // Switches on the productId inside the transaction details, not on the method's productId
        // parameter.
        switch (details.productId) {
            case "unlock_corner":
                // Without a purchase token no unlock request is sent. With one, the UNLOCK_CORNER
                // reply later consumes the product and hides the progress view.
                if (details.purchaseToken != null) {
                    String token = SharedPrefUtils.getInstance(this).loadToken();
                    JsonObjectRequest unlockCorner = RequestFactory.unlockCorner(this, cornerId,
                            token, details.purchaseToken);
                    MyRequestService.getRequestQueue().add(unlockCorner);
                    progress.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
