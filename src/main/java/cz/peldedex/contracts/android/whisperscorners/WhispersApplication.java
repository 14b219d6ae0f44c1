/*
 * Keeps app-wide state that outlives single activities: the in-memory corner list, the last known
 * user location, the time of the last corner fetch and whether an activity is in front. onCreate
 * sets up crash reporting, the request queue and the default font, then starts and binds
 * LocationService. setUserLocation forwards each new fix to whichever radar, new-corner and detail
 * activities are registered through the setters. sortCorners picks its comparator from the
 * registered radar activity's mode, so it does nothing until a radar activity is set.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

import cz.peldedex.contracts.android.whisperscorners.activity.CornerDetailActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.NewCornerActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.adapter.CornersListAdapter;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.service.LocationService;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.CornerComparator;
import cz.peldedex.contracts.android.whisperscorners.utils.CornerComparatorOnlyDistance;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class WhispersApplication extends Application {

    /**
     * Sentinel for setLastCornersUpdate meaning "use the current time"; -1 cannot clash with a
     * real epoch-seconds value or with 0, which has its own meaning there.
     */
    public static final long NOW = -1;

    /**
     * getCorners hands out this same list, so any adapter built on it sees every change, and
     * callers must call notifyDataSetChanged after changing it.
     */
    private ArrayList<Corner> corners;

    public Location userLocation;

    public NewCornerActivity newCornerActivity;
    public RadarActivity radarActivity;
    private CornerDetailActivity cornerDetailActivity;

    /**
     * Epoch seconds of the last corner request; 0 until the first request, which requestCorners
     * treats as "never fetched".
     */
    private long lastCornersUpdate;

    // service stuff
    private Intent locationServiceIntent;
    private ServiceConnection locationService;

    /**
     * Set by activityResumed and activityPaused, which BaseActivity calls from onResume and
     * onPause.
     */
    private boolean activityVisible;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        MyRequestService.init(getApplicationContext());
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.regular_font))
                .build());
        locationServiceIntent = new Intent(this, LocationService.class);
        // Started as well as bound, so the service keeps running independently of the binding;
        // BIND_AUTO_CREATE creates it if it is not yet running.
        startService(locationServiceIntent);
        bindService(locationServiceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);
        corners = new ArrayList<>();
        lastCornersUpdate = 0;
    }

    public Location getUserLocation() {
        return userLocation;
    }

    /**
     * Stores the fix first, so each notified activity reads the new value through getUserLocation;
     * activities not registered (null) are skipped.
     */
    public void setUserLocation(Location userLocation) {
        this.userLocation = userLocation;
        if (radarActivity != null) {
            radarActivity.userLocationUpdated();
        }
        if (newCornerActivity != null) {
            newCornerActivity.userLocationUpdated();
        }
        if (cornerDetailActivity != null) {
            cornerDetailActivity.userLocationUpdated();
        }
    }

    public long getLastCornersUpdate() {
        return lastCornersUpdate;
    }

    /**
     * Three cases: NOW stores the current time in whole seconds (5,500 ms gives 5); 0 empties the
     * corner list and leaves the stored time as it was; any other value is stored as given.
     */
    public void setLastCornersUpdate(long lastCornersUpdate) {
        if (lastCornersUpdate == NOW) {
            this.lastCornersUpdate = System.currentTimeMillis() / 1000;
        } else if (lastCornersUpdate == 0) {
            corners.clear();
        } else {
            this.lastCornersUpdate = lastCornersUpdate;
        }
    }

    public ArrayList<Corner> getCorners() {
        return corners;
    }

    /**
     * Appends with no duplicate check; addCornersToMemoryAndMap checks contains before calling
     * this.
     */
    public void putCornerInMemory(CornersListAdapter adapter, Corner corner) {
        this.corners.add(corner);
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches on the corner id, which the marker snippet also carries. It is a linear scan that
     * returns the first match, or null if none matches.
     */
    public Corner getCornerById(int id) {
        Corner corner = null;
        for (int c = 0; c < corners.size(); c++) {
            if (corners.get(c).getId() == id) {
                corner = corners.get(c);
                break;
            }
        }
        return corner;
    }

    public void setRadarActivity(RadarActivity radarActivity) {
        this.radarActivity = radarActivity;
    }

    public void clearCorners() {
        corners.clear();
    }

    /**
     * Sorts only with two or more corners and a registered radar activity, since the comparator
     * depends on its only-my-corners mode; the adapter is refreshed only when a sort ran and an
     * adapter was passed.
     */
    public void sortCorners(CornersListAdapter adapter) {
        if (corners.size() > 1 && radarActivity != null) {
            if (radarActivity.isShowingOnlyMyCorners()) {
                Collections.sort(corners, new CornerComparator(this));
            } else {
                Collections.sort(corners, new CornerComparatorOnlyDistance(this));
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setNewCornerActivity(NewCornerActivity newCornerActivity) {
        this.newCornerActivity = newCornerActivity;
    }

    public void setCornerDetailActivity(CornerDetailActivity cornerDetailActivity) {
        this.cornerDetailActivity = cornerDetailActivity;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    public void restartBackgroundService() {
        // The old binding is dropped first, since a bound service is not destroyed by stopping it.
        locationServiceIntent = new Intent(this, LocationService.class);
        unbindService(locationServiceConnection);
        stopService(locationServiceIntent);
        startService(locationServiceIntent);
        // The same connection object is reused, so onServiceConnected replaces the held service
        // reference.
        bindService(locationServiceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Holds the bound service's reference in locationService while connected and clears it when
     * the service disconnects.
     */
    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            locationService = (ServiceConnection) ((LocationService.MyBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            locationService = null;
        }
    };

    public Intent getLocationServiceIntent() {
        return locationServiceIntent;
    }

    public ServiceConnection getLocationServiceConnection() {
        return locationServiceConnection;
    }
}
