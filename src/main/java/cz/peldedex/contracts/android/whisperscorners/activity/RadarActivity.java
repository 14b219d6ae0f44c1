/*
 * Runs the main radar screen: a Google map and a list of the corners held by the application
 * object, with a navigation drawer that holds a MenuFragment. Location updates arrive through
 * userLocationUpdated and feed updateUI. updateUI redraws the user's marker, moves the camera,
 * hides the waiting cover and requests corners. The GET_CORNERS reply lands in onSuccessResponse
 * and is merged into memory, the map and the list adapter. The restartService flag links onResume
 * to the screens launched from here: launching the new-corner or detail screen clears it, so
 * coming back skips the service restart and full map rebuild. The map switches between a locked
 * mode that follows the user and a free mode with gestures.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.adapter.CornersListAdapter;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactoryListener;
import cz.peldedex.contracts.android.whisperscorners.factory.ResponseFactory;
import cz.peldedex.contracts.android.whisperscorners.fragment.MenuFragment;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.model.UserMapElements;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.BitmapUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.Constants;
import cz.peldedex.contracts.android.whisperscorners.utils.DimensUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class RadarActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener {

	/**
	 * Intent extra key read in onCreate. When it is true, setupUI uses the my-corners title, and
	 * the flag is passed on to addCornersToMemoryAndMap.
	 */
	public final static String MY_CORNERS = "Radar.MyCorners";
	/**
	 * Intent extra key read in onCreate. It chooses the first flag of the initial goToUserLocation
	 * call in updateUI. If extras exist without this key, getBoolean gives false.
	 */
	public final static String FRESH_START = "Radar.FreshStart";

	/**
	 * Arguments to switchView; any value other than VIEW_MAP shows the list.
	 */
	public static final int VIEW_MAP = 0;
	public static final int VIEW_LIST = 1;

	/**
	 * Static, and reassigned in getUI on every onCreate, so it refers to the manager of the most
	 * recently created instance.
	 */
	public static FragmentManager fragmentManager;
	private ActionBar actionBar;
	/**
	 * Holds the user's marker and its two circles. Each redraw passes the old ones to redrawUser
	 * and keeps what it returns.
	 */
	private UserMapElements userMapElements;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private GoogleMap map;
	private Button mapButton;
	private Button listButton;
	private FloatingActionButton fab;
	private FloatingActionButton fab2;
	private ListView list;
	private CornersListAdapter listAdapter;
	private WhispersApplication app;
	private RadarActivity radarActivity;
	private RelativeLayout mapWrapper;
	private SupportMapFragment mapFragment;
	private RelativeLayout mapCover;
	private View mapActive;
	private View listActive;
	private TextView locationHint;

	/**
	 * Last non-null location handled by userLocationUpdated; updateUI compares against it to
	 * decide whether the user moved.
	 */
	private Location userOldLocation;
	private boolean showOnlyMyCorners;

	/**
	 * Set after the first camera move to the user, so that initial move runs only once per
	 * instance.
	 */
	private boolean startLocation = false;
	/**
	 * Cleared just before NewCornerActivity or CornerDetailActivity is launched. The next onResume
	 * then skips the service restart and map rebuild once, and sets the flag back to true.
	 */
	private boolean restartService = true;
	/**
	 * True while the camera follows the user; switchLockToUser keeps it in step with the fab2 icon
	 * and the map gestures.
	 */
	private boolean lockToUser = false;
	/**
	 * Set 2000 ms after the first camera move. Until then, updateUI does not re-center on the user
	 * even when locked.
	 */
	private boolean initAnimation = false;
	/**
	 * Stays true when the intent carries no extras.
	 */
	private boolean freshStart = true;

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the application's cached corners on every start; 0 leaves the timestamp as it is.
		app.setLastCornersUpdate(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this instance with the application while it is in the foreground; onPause
		// clears it again.
		app.setRadarActivity(this);
		// Full reset path: restart the service, hide the map behind the cover, forget the user
		// location, and redraw every known corner.
		if (restartService) {
			app.restartBackgroundService();

			userMapElements.empty();
			mapCover.setVisibility(View.VISIBLE);

			// Seven seconds after the reset the hint is shown and faded in unless a location has
			// arrived; updateUI hides it again once the application has a location.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (app.getUserLocation() == null) {
						locationHint.setVisibility(View.VISIBLE);
						YoYo.with(Techniques.FadeIn).playOn(locationHint);
					}
				}
			}, 7000);

			// The location is cleared before redrawUser below, so the user is redrawn with a null
			// location until the next update arrives.
			app.setUserLocation(null);
			clearMap(map);
			for (int c = 0; c < app.getCorners().size(); c++) {
				addCornerToMap(map, app.getCorners().get(c));
			}
			userMapElements = redrawUser(map, app.getUserLocation(), userMapElements.getMarker(), userMapElements.getNearbyCircle(),
					userMapElements.getFarestCircle());
		} else {
			restartService = true;
		}
		// The list adapter is re-sorted on every resume, whichever branch ran.
		app.sortCorners(listAdapter);
		if (!checkifLocationIsEnabled()) {
			SuperToast.create(getApplicationContext(), getString(R.string.location_is_disabled), SuperToast.Duration.LONG, Style.getStyle(Style.RED)).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.setRadarActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.radar_activity);

		// Extras are optional. With none, freshStart stays true and showOnlyMyCorners stays false.
		if (getIntent().getExtras() != null) {
			freshStart = getIntent().getExtras().getBoolean(FRESH_START);
			if (getIntent().getExtras().getBoolean(MY_CORNERS)) {
				showOnlyMyCorners = true;
			}
		}

		app = (WhispersApplication) getApplication();
		userMapElements = new UserMapElements();
		radarActivity = this;

		getUI();
		setupUI();
		setupDrawer();

		// The menu fragment is added only on first creation; after a recreation the fragment
		// manager restores it under the same tag.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment menuFragment = fragmentManager.findFragmentByTag(MenuFragment.TAG);
			if (menuFragment == null || !menuFragment.isVisible()) {
				fragmentTransaction.replace(R.id.drawerFrame, new MenuFragment(), MenuFragment.TAG);
			}
			fragmentTransaction.commit();
		}
	}

	private void getUI() {
		fragmentManager = getSupportFragmentManager();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		actionBar = getSupportActionBar();

		mapButton = (Button) findViewById(R.id.map_button);
		listButton = (Button) findViewById(R.id.list_button);

		mapWrapper = (RelativeLayout) findViewById(R.id.map_wrapper);
		list = (ListView) findViewById(R.id.list);

		mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		// onMapReady handles gestures, listeners and info windows once the map is ready, while the
		// map field is fetched here for direct use by onResume and updateUI.
		mapFragment.getMapAsync(this);

		map = mapFragment.getMap();
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab2 = (FloatingActionButton) findViewById(R.id.fab2);
		mapCover = (RelativeLayout) findViewById(R.id.map_cover);
		mapActive = findViewById(R.id.map_active);
		listActive = findViewById(R.id.list_active);
		locationHint = (TextView) findViewById(R.id.location_hint);
	}

	private void setupUI() {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setDisplayShowTitleEnabled(false);
		if (showOnlyMyCorners) {
			setActionBarTitle(getString(R.string.app_name), getString(R.string.my_corners));
		} else {
			setActionBarTitle(getString(R.string.app_name), getString(R.string.nearby_corners));
		}

		mapButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		fab.setOnClickListener(this);
		fab2.setOnClickListener(this);

		// The screen starts in map view with the list hidden.
		list.setVisibility(View.GONE);
		listAdapter = new CornersListAdapter(this, R.layout.corners_list_item, app.getCorners());
		list.setAdapter(listAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fab: {
				// A new corner can only be started once a user location is known; otherwise the
				// tap does nothing.
				if (app.getUserLocation() != null) {
					restartService = false;
					Intent newCorner = new Intent(this, NewCornerActivity.class);
					startActivity(newCorner);
				}
				break;
			}
			case R.id.fab2: {
				// Unlocking leaves the camera where it is. Locking first moves it to the user at
				// zoom 17, then flips the lock.
				if (!lockToUser) {
					goToUserLocation(map, true, true, 17);
				}
				switchLockToUser(!lockToUser);
				break;
			}
			case R.id.map_button: {
				switchView(VIEW_MAP);
				break;
			}
			case R.id.list_button: {
				switchView(VIEW_LIST);
				break;
			}
		}
	}

	private void updateUI(Location location) {
		// The check compares references, so any new Location object counts as a move; the user is
		// redrawn only while the map is visible.
		if (location != userOldLocation && mapWrapper.getVisibility() == View.VISIBLE) { // User moved
			userMapElements = redrawUser(map, app.getUserLocation(), userMapElements.getMarker(), userMapElements.getNearbyCircle(),
					userMapElements.getFarestCircle());
		}

		// In follow mode the camera re-centers on every update, but only after initAnimation has
		// been set.
		if (lockToUser && initAnimation) {
			goToUserLocation(map, true, true, 17);
		}

		// On the first update of this instance, the camera goes to the user at zoom 17, with the
		// first flag taken from freshStart. Two seconds later initAnimation lets follow mode take
		// over.
		if (!startLocation) {
			if (freshStart) {
				goToUserLocation(map, true, true, 17);
			} else {
				goToUserLocation(map, false, true, 17);
			}
			startLocation = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initAnimation = true;
				}
			}, 2000);
		}

		if (app.getUserLocation() != null) {
			mapCover.setVisibility(View.GONE);
			locationHint.setVisibility(View.GONE);
		}

		// requestCorners is called on every update; a GET_CORNERS reply is handled in
		// onSuccessResponse.
		requestCorners(app, location);

		// Sorting is skipped while the list is hidden; switchView calls updateUI after showing the
		// list, which sorts it then.
		if (list.getVisibility() == View.VISIBLE) {
			app.sortCorners(listAdapter);
		}
	}

	/**
	 * cornerId is matched through getCornerById, and unknown ids do nothing. The detail
	 * opens if the corner is unlocked or distanceToUser is at most 120; otherwise a red toast says
	 * the corner is too far. Example: a locked corner at 150 is refused, and at 100 it opens.
	 */
	public void openCornerDetail(int cornerId, Marker marker) {
		Corner corner = app.getCornerById(cornerId);
		if (corner != null) {
			// Check if the user is close to the corner enough to see the detail
			if (corner.isUnlocked() || corner.distanceToUser(app.getUserLocation()) <= Constants.NEARBY_RADIUS_METERS) {
				// For a corner flagged with new content, the marker icon is replaced with
				// incubating_pin, or with pin when the state is 1, scaled to 80 dp high.
				if (marker != null && corner.isNewContent()) {
					Bitmap pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.incubating_pin));
					if (corner.getState() == 1) {
						pin = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.pin));
					}
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.scaleToFitHeight(pin, (int) DimensUtils.pxFromDp(getApplicationContext(), 80))));
				}
				// The new-content flag is cleared even when no marker was passed in.
				corner.setNewContent(false);
				Intent cornerDetail = new Intent(getApplicationContext(), CornerDetailActivity.class);
				cornerDetail.putExtra(CornerDetailActivity.CORNER_ID, corner.getId());

				// Coming back from the detail screen will not restart the service or rebuild the
				// map.
				restartService = false;
				startActivity(cornerDetail);
			} else {
				SuperToast.create(this, getString(R.string.corner_too_far_away), SuperToast.Duration.SHORT, Style.getStyle(Style.RED)).show();
			}
		}
	}

	/**
	 * Locking disables all gestures. Unlocking re-enables only zoom and scroll, so the other
	 * gestures stay off as set in onMapReady.
	 */
	public void switchLockToUser(boolean value) {
		if (value) {
			lockToUser = true;
			fab2.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
			map.getUiSettings().setAllGesturesEnabled(false);
		} else {
			lockToUser = false;
			fab2.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
			map.getUiSettings().setZoomGesturesEnabled(true);
			map.getUiSettings().setScrollGesturesEnabled(true);
		}
	}

	/**
	 * Each direction runs only if its target is hidden, so repeated taps are ignored. The target
	 * is shown at once and slides in over 300 ms while the other view slides out, and the other
	 * view is set GONE after 300 ms to match. updateUI then lets the map redraw or the list sort
	 * catch up, and the two indicator bars swap colors.
	 */
	public void switchView(int type) {
		if (type == VIEW_MAP) {
			if (mapWrapper.getVisibility() == View.GONE) {
				mapWrapper.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.SlideInLeft).duration(300).playOn(mapWrapper);
				YoYo.with(Techniques.SlideOutRight).duration(300).playOn(list);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						list.setVisibility(View.GONE);
					}
				}, 300);
				updateUI(app.getUserLocation());
				mapActive.setBackgroundColor(getResources().getColor(R.color.primary));
				listActive.setBackgroundColor(getResources().getColor(R.color.transparent_black));
			}
		} else {
			if (list.getVisibility() == View.GONE) {
				list.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(mapWrapper);
				YoYo.with(Techniques.SlideInRight).duration(300).playOn(list);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mapWrapper.setVisibility(View.GONE);
					}
				}, 300);
				updateUI(app.getUserLocation());
				mapActive.setBackgroundColor(getResources().getColor(R.color.transparent_black));
				listActive.setBackgroundColor(getResources().getColor(R.color.primary));
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The built-in location layer is off and the user is drawn by redrawUser. All gestures
		// start off; switchLockToUser then re-enables zoom and scroll unless the map is locked.
		map.setMyLocationEnabled(false);
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMapToolbarEnabled(false);

		userMapElements = redrawUser(map, app.getUserLocation(), userMapElements.getMarker(), userMapElements.getNearbyCircle(),
				userMapElements.getFarestCircle());

		switchLockToUser(lockToUser);

		// A marker tap releases the lock; returning false keeps the map's default behaviour of
		// opening the info window and moving to the marker.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (lockToUser) {
					switchLockToUser(false);
				}
				return false;
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Map taps do nothing while unlocked; while locked, fab2 shakes.
				if (lockToUser) {
					YoYo.with(Techniques.Shake).duration(400).playOn(fab2);
				}
			}
		});

		final GoogleMap.OnInfoWindowClickListener infoWindowListener = new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The snippet carries the corner id as a decimal string; a non-numeric snippet
				// makes parseInt throw NumberFormatException.
				int cornerId = Integer.parseInt(marker.getSnippet());
				openCornerDetail(cornerId, marker);
			}
		};
		map.setOnInfoWindowClickListener(infoWindowListener);

		map.setInfoWindowAdapter(createInfoWindowAdapter());
	}

	@Override
	public void userLocationUpdated() {
		super.userLocationUpdated();
		// Null locations are ignored, so userOldLocation always holds the last non-null one.
		if (app.getUserLocation() != null) {
			updateUI(app.getUserLocation());
			userOldLocation = app.getUserLocation();
		}
	}

	@Override
	public void onSuccessResponse(JSONObject response, RequestType requestType) {

		SmartLog.Log(SmartLog.LogLevel.DEBUG, "response", String.valueOf(response));

		switch (requestType) {
			case GET_CORNERS: {
				if (response != null) {
					ArrayList<Corner> corners = ResponseFactory.parseCorners(response);
					SmartLog.Log(SmartLog.LogLevel.DEBUG, "getCorners", String.valueOf(corners.size()));
					// An empty reply stamps the corners update with the current time.
					if (corners.size() == 0) {
						app.setLastCornersUpdate(WhispersApplication.NOW);
					}
					addCornersToMemoryAndMap(app, map, listAdapter, corners, showOnlyMyCorners);
					if (list.getVisibility() == View.VISIBLE) {
						app.sortCorners(listAdapter);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only with the drawer closed does it reach the default
		// handling.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}

		// After any back press, the map and list buttons are bound again to onClick, which switches
		// the view as before.
		mapButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The home button opens or closes the drawer itself; the event is still passed on to
			// super.
			case android.R.id.home: {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupDrawer() {
		// Opening or closing the drawer invalidates the options menu.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.syncState();
	}

	public GoogleMap getMap() {
		return map;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	/**
	 * Adding needs the user's location, which is sent as floats together with the saved token;
	 * without a location nothing is sent. On success the corner is marked as a favorite and the
	 * adapter is refreshed; errors go to this activity's onErrorResponse.
	 */
	public void addCornerToFavorites(final CornersListAdapter adapter, final int cornerId) {
		if (app.getUserLocation() != null) {
			Request addCornerToFavorites = RequestFactory.addCornerToFavorites(new RequestFactoryListener() {
				@Override
				public void onSuccessResponse(JSONObject response, RequestType requestType) {
					SuperToast.create(getApplicationContext(), getString(R.string.corner_added_to_favorites), SuperToast.Duration.VERY_SHORT, Style.getStyle(Style.GREEN)).show();
					app.getCornerById(cornerId).setFavorite(true);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onErrorResponse(VolleyError exception) {
					radarActivity.onErrorResponse(exception);
				}
			}, cornerId, (float) app.getUserLocation().getLatitude(), (float) app.getUserLocation().getLongitude(), SharedPrefUtils.getInstance(getApplicationContext())
					.loadToken());

			MyRequestService.getRequestQueue().add(addCornerToFavorites);
		}
	}

	/**
	 * Unlike adding, removal sends no location, only the corner id and the token.
	 */
	public void removeCornerFromFavorites(final CornersListAdapter adapter, final int cornerId) {
		Request removeCornerFromFavorites = RequestFactory.removeCornerFromFavorites(new RequestFactoryListener() {
			@Override
			public void onSuccessResponse(JSONObject response, RequestType requestType) {
				SuperToast.create(getApplicationContext(), getString(R.string.corner_removed_from_favorites), SuperToast.Duration.VERY_SHORT, Style.getStyle(Style.GREEN)).show();
				app.getCornerById(cornerId).setFavorite(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onErrorResponse(VolleyError exception) {
				radarActivity.onErrorResponse(exception);
			}
		}, cornerId, SharedPrefUtils.getInstance(getApplicationContext()).loadToken());

		MyRequestService.getRequestQueue().add(removeCornerFromFavorites);
	}

	public boolean isShowingOnlyMyCorners() {
		return showOnlyMyCorners;
	}

}
