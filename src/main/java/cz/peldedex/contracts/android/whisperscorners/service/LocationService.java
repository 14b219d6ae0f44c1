/*
 * Runs a sticky background service that follows the device location through a Google Play services
 * location client and decides when to ask a server for nearby corners and post a notification. A
 * heartbeat runnable, posted every HEARTBEAT milliseconds, turns location updates on while an
 * activity is visible and off otherwise. It then runs the notify checks: the user is logged in,
 * notifications are on, no activity is visible, the time window has passed, the user has moved far
 * enough and the battery is above its threshold. When all of these pass, a flag is set so that the
 * next accurate fix in onLocationChanged sends a corners request. The response handler clears the
 * flag, stops updates and notifies if some corner lies within NEAR_CORNER_DISTANCE. The last
 * notify time and location persist in shared preferences, and the service schedules its own
 * restart when destroyed or when its task is removed.
 */
package cz.peldedex.contracts.android.whisperscorners.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.SettingsActivity;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactoryListener;
import cz.peldedex.contracts.android.whisperscorners.factory.ResponseFactory;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.utils.LocationUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, RequestFactoryListener {

    /**
     * A percentage compared with getBatteryLevel; the notify checks pass only when the level is
     * strictly above 15.
     */
    public static final int LOW_BATTERY_LEVEL = 15;
    /**
     * Serves two tests: a move of at least 150 since the last notified location, after truncation,
     * and a corner at most 150 from the user.
     */
    public static final int NEAR_CORNER_DISTANCE = 150;
    /**
     * Interval values in milliseconds for the LocationRequest; HEARTBEAT below is the postDelayed
     * delay, also in milliseconds.
     */
    public static final int LOCATION_INTERVAL = 800;
    public static final int LOCATION_FASTEST_INTERVAL = 400;
    public static final int HEARTBEAT = 3000;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * The latest fix accepted by onLocationChanged, null until one arrives; it is read by the
     * notify checks, the request builder and the response handler.
     */
    private Location userLocation;
    /**
     * Set by isSomeCornerNearbyRequest and cleared only by a non-null GET_CORNERS response; while
     * it is set, every fix under 30 accuracy sends another request.
     */
    private boolean cornersRequestAdded;
    private boolean backgroundUpdate = true;

    private boolean receivingUpdates = false;
    private Handler handler;

    private SharedPrefUtils sharedPrefs;
    private WhispersApplication app;


    @Override
    public void onCreate() {

        super.onCreate();
        app = (WhispersApplication) getApplication();
        sharedPrefs = SharedPrefUtils.getInstance(app);

        // The client must exist before connect; onConnected then builds the request and starts
        // updates.
        buildGoogleApiClient();
        mGoogleApiClient.connect();

        // The handler is created on the thread running onCreate and reposts itself every HEARTBEAT
        // milliseconds until onDestroy removes it.
        handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    if (app.isActivityVisible()) {
                        if (!receivingUpdates) {
                            receivingUpdates = true;
                            startLocationUpdates();
                        }
                        // Rebuilds mLocationRequest on every beat, but a new request reaches the
                        // location API only when startLocationUpdates next runs.
                        createLocationRequest(LOCATION_INTERVAL, LOCATION_FASTEST_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY);
                    } else {
                        stopLocationUpdates();
                    }
                    // Runs on every beat whichever branch ran above; shouldNotifyUser itself
                    // returns false while an activity is visible.
                    if (shouldNotifyUser()) {
                        isSomeCornerNearbyRequest();
                    }
                } catch (Exception e) {
                    SmartLog.Log(SmartLog.LogLevel.ERROR, "locationService", e.toString());
                } finally {
                    // Reposting in finally keeps the loop alive when a beat throws.
                    handler.postDelayed(this, HEARTBEAT);
                }
            }
        };
        handler.postDelayed(runnable, HEARTBEAT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The heartbeat is removed first so that no beat runs against a client that is being
        // disconnected.
        handler.removeCallbacksAndMessages(null);
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        restartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the app's task is removed, so the service schedules its own restart.
        restartService();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Ignore updates while mock locations are allowed
        if (!checkForFakeLocation()) {

            // The application-wide location is updated only while an activity is visible, but
            // userLocation below is updated on every accepted fix.
            if (app.isActivityVisible()) {
                app.setUserLocation(location);
            }

            userLocation = location;
            // backgroundUpdate starts true and this method only sets it to true, so this branch
            // never runs.
            if (!backgroundUpdate) {
                stopLocationUpdates();
                backgroundUpdate = true;
            }

            // Location accuracy is in meters, so only fixes better than 30 m trigger the corners
            // request; less accurate fixes keep the flag set and wait.
            if (cornersRequestAdded && location.getAccuracy() < 30) {
                createGetCornersRequestToServer();
            }
        } else {
         Log.e(getString(R.string.app_name), getString(R.string.mocked_location_error));
         SuperToast.create(getApplicationContext(), getString(R.string.mocked_location_error), SuperToast.Duration.MEDIUM).show();
       }
    }

    @Override
    public void onConnected(Bundle bundle) {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "googleApiClient", "connected");
        // The request must be built before startLocationUpdates passes it to the location API.
        createLocationRequest(LOCATION_INTERVAL, LOCATION_FASTEST_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY);
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        SmartLog.Log(SmartLog.LogLevel.WARN, "googleApiClient", "suspended");
        stopLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        SmartLog.Log(SmartLog.LogLevel.ERROR, "googleApiClient", connectionResult.getErrorMessage());
        stopLocationUpdates();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void restartService() {
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        // A one-shot service PendingIntent with request code 1 starts this same service class
        // within this package.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1,
                restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // Fires 100 ms from now on the elapsed-realtime clock.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 100, restartServicePI);
    }

    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest(int interval, int fastestInterval, int accuracy) {

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(fastestInterval);
        mLocationRequest.setPriority(accuracy);
    }

    protected void startLocationUpdates() {

        receivingUpdates = true;
        // Registers this service as the listener, so fixes arrive in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {

        receivingUpdates = false;
        // A client that is not connected holds no updates, and removing them would throw.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    private void createGetCornersRequestToServer() {

        LatLng userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        // Storing the position here makes it the reference point from which hasUserLocationChanged
        // measures the next move.
        SharedPrefUtils.getInstance(getApplicationContext()).saveLastLocationNotified(userLatLng);

        JsonObjectRequest getNearbyCorners = RequestFactory.getCorners(this,
                (float) userLocation.getLatitude(),
                (float) userLocation.getLongitude(),
                SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
        // The result comes back through onSuccessResponse or onErrorResponse, because this service
        // is passed as the listener.
        MyRequestService.getRequestQueue().add(getNearbyCorners);
    }

    private boolean notifyTimeWindowOverflow() {

        // Seconds since the epoch, as written from getCurrentTimestamp; 0 counts as never notified
        // and passes at once.
        int lastNotifiedTimestamp = sharedPrefs.loadLastTimeUserNotified();
        // The saved preference is an index into notifyTimes, whose values are minutes; index 0, a
        // value of 10, gives 600 seconds.
        int notifyWindowSeconds = 60 * SettingsActivity.notifyTimes[sharedPrefs.loadNotifyTimeWindow()];

        SmartLog.Log(SmartLog.LogLevel.DEBUG, "notifyWindowSeconds", String.valueOf(notifyWindowSeconds));

        // With a last time of 1000 and a window of 600, the next time is 1600, and the method
        // returns true from second 1600 on.
        int nextNotifyTimestamp = lastNotifiedTimestamp + notifyWindowSeconds;

        return lastNotifiedTimestamp == 0 || getCurrentTimestamp() >= nextNotifyTimestamp;
    }

    private boolean hasUserLocationChanged() {
        float distance = 0f;

        // Updates are started here, but userLocation is read below from whatever fix arrived
        // earlier and is null until one does; until then no move is reported.
        startLocationUpdates();
        if (userLocation == null) return false;

        if (sharedPrefs.loadLastLocationNotified() != null) {

            // The saved location is a "lat,lng" string, split on the comma into two doubles.
            String[] latLng = sharedPrefs.loadLastLocationNotified().split(",");

            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            LatLng lastLocationNotified = new LatLng(lat, lng);

            distance = LocationUtils.distanceBetween(
                    lastLocationNotified,
                    new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));

        } else {
            // On the first check the current spot is stored and distance stays 0, so no move is
            // reported.
            sharedPrefs.saveLastLocationNotified(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
        }
        // Truncating the distance makes 149.9 count as 149, which fails, while 150.2 counts as
        // 150, which passes.
        return ((int) distance >= NEAR_CORNER_DISTANCE);
    }

    private boolean shouldNotifyUser() {

        if (sharedPrefs.loadNick() != null) {
            SmartLog.Log(SmartLog.LogLevel.DEBUG, "userLoggedIn", "true");
            if (sharedPrefs.getNotificationsOption()) {
                SmartLog.Log(SmartLog.LogLevel.DEBUG, "notificationsEnabed", "true");
                if (!app.isActivityVisible()) {
                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "isActivityMinimized", "true");
                    if (notifyTimeWindowOverflow()) {
                        SmartLog.Log(SmartLog.LogLevel.DEBUG, "notifyTimeWindowOverflow", "true");
                        // The time is saved as soon as the window passes and before the location
                        // and battery checks, so a failed later check still restarts the window.
                        sharedPrefs.saveLastTimeUserNotified(getCurrentTimestamp());
                        if (hasUserLocationChanged()) {
                            SmartLog.Log(SmartLog.LogLevel.DEBUG, "userLocationChanged", "true");
                            // The position is saved before the battery check, so a low battery
                            // still resets the reference point.
                            sharedPrefs.saveLastLocationNotified(
                                    new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                            if (getBatteryLevel() > LOW_BATTERY_LEVEL) {
                                SmartLog.Log(SmartLog.LogLevel.DEBUG, "batteryIsNotLow", "true");
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private void notifyUser() {

        Intent radarActivity = new Intent(this, RadarActivity.class);
        // Tapping the notification opens RadarActivity; FLAG_UPDATE_CURRENT reuses any matching
        // PendingIntent and replaces its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                radarActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        // Builds a resource URI for the raw sound so the notification plays it.
        Uri sound = Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.ios);
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notify_icon_nearby_corners)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_corners_nearby))
                .setSound(sound)
                .setLights(Color.MAGENTA, 500, 2000)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        // A fixed ID means each new notification replaces the one shown before it instead of
        // stacking.
        int mNotificationId = 1;
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    private int getCurrentTimestamp() {
        // Whole seconds since the epoch, narrowed to int to match the stored preference.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private void isSomeCornerNearbyRequest() {

        // Only the first call in a pending cycle starts updates and sets the flag; later calls do
        // nothing until a response clears it.
        if (!cornersRequestAdded) {
            startLocationUpdates();
            cornersRequestAdded = true;
        }
    }

    private boolean checkForFakeLocation() {
        // Reports mock locations as allowed whenever the secure setting holds anything other than
        // "0".
        return !Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }

    public float getBatteryLevel() {
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to a middle value when the battery extras are missing
        if (level == -1 || scale == -1) {
            // 50 is above LOW_BATTERY_LEVEL, so missing extras never block a notification.
            return 50.0f;
        }

        // The level is a percentage of scale; level 45 on scale 50 gives 90.0. Multiplying first
        // keeps whole percentages exact, so level 15 on scale 100 is 15.0, not just above it.
        return ((float) level * 100.0f) / (float) scale;
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {

        switch (requestType) {
            case GET_CORNERS:
                if (response != null) {
                    // Clearing the flag and stopping updates ends the cycle; a null response
                    // leaves the flag set, so another accurate fix sends a new request.
                    cornersRequestAdded = false;
                    stopLocationUpdates();
                    ArrayList<Corner> corners = ResponseFactory.parseCorners(response);
                    if (corners.size() > 0) {
                        for (int c = 0; c < corners.size(); c++) {
                            Corner corner = corners.get(c);
                            // The first corner within range posts a single notification and ends
                            // the loop; if none is in range, nothing is posted.
                            if (corner.distanceToUser(userLocation) <= NEAR_CORNER_DISTANCE) {
                                notifyUser();
                                break;
                            }
                        }
                    }
                    // Save notification time
                    sharedPrefs.saveLastTimeUserNotified(getCurrentTimestamp());
                }
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        // Errors are only logged; cornersRequestAdded stays true, so the next fix under 30
        // accuracy repeats the request.
        SmartLog.Log(SmartLog.LogLevel.ERROR, "volleyError", exception.toString());
    }

    /**
     * Returns the enclosing service instance to whoever holds the binder.
     */
    public class MyBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

}
