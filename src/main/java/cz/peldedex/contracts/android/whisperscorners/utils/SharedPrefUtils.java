/*
 * Keeps the user's session (token, nick, email), notification settings and state, and sponsor text
 * and link in one private SharedPreferences file, reached through a lazily created singleton. Each
 * setter puts a value on one shared Editor and commits it at once. Missing string keys load as
 * null, except the sponsor keys, which load as "". The notifications flag defaults to true and the
 * ints default to 0. deleteUserData removes every key this class writes.
 */
package cz.peldedex.contracts.android.whisperscorners.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

public class SharedPrefUtils {
	
	public static final String APPLICATION_PREFERENCES = "cz.peldedex.contracts.android.whisperscorners.preferences";
	public static final String PREFERENCES_TOKEN = "token";
	private static final String PREFERENCES_NICK = "nick";
	private static final String PREFERENCES_EMAIL = "email";
	private static final String PREFERENCES_NOTIFICATIONS = "notifications";
	private static final String LAST_TIME_USER_NOTIFIED = "last_time_user_notified";
	private static final String NOTIFY_TIME_WINDOW = "notify_time_window";
	private static final String LAST_LOCATION_USER_NOTIFIED = "last_location_user_notified";
	private static final String SPONSOR_TEXT = "sponsor_text";
	private static final String SPONSOR_LINK = "sponsor_link";

	private static SharedPrefUtils sharedPrefUtils = null;
	
	private SharedPreferences.Editor editor = null;
	private SharedPreferences sharedPreferences = null;

	/**
	 * The lazy check is not synchronized. Only the first caller's Context is used to open the
	 * preferences, and later contexts are ignored.
	 */
	public static SharedPrefUtils getInstance(Context context) {

		if (sharedPrefUtils == null) {
			sharedPrefUtils = new SharedPrefUtils(context);
		}

		return sharedPrefUtils;
	}

	private SharedPrefUtils(Context context) {

		this.sharedPreferences = context.getSharedPreferences(SharedPrefUtils.APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
		// One Editor is reused for every call, so each commit writes whatever edits are pending on
		// it at that moment.
		this.editor = this.sharedPreferences.edit();
	}
	
	public void saveToken(String token) {
		
		this.editor.putString(PREFERENCES_TOKEN, token);
		// commit writes to storage synchronously on the calling thread before it returns.
		this.editor.commit();
	}
	
	public String loadToken() {
		return this.sharedPreferences.getString(PREFERENCES_TOKEN, null);
	}

	public void saveNick(String nick) {

		this.editor.putString(PREFERENCES_NICK, nick);
		this.editor.commit();
	}
	
	public String loadNick() {
		return this.sharedPreferences.getString(PREFERENCES_NICK, null);
	}	
	
	public void saveEmail(String email) {
		
		this.editor.putString(PREFERENCES_EMAIL, email);
		this.editor.commit();	
	}
	
	public String loadEmail() {
		return this.sharedPreferences.getString(PREFERENCES_EMAIL, null);
	}
	
	public void saveNotificationsOption(boolean option) {
		
		this.editor.putBoolean(PREFERENCES_NOTIFICATIONS, option);
		this.editor.commit();
	}
	
	public boolean getNotificationsOption() {
		// Defaults to true, so notifications count as enabled until the user saves a choice.
		return this.sharedPreferences.getBoolean(PREFERENCES_NOTIFICATIONS, true);
	}
	
	public void saveLastTimeUserNotified(int lastTime) {
		
		this.editor.putInt(LAST_TIME_USER_NOTIFIED, lastTime);
		this.editor.commit();
	}
	
	public int loadLastTimeUserNotified() {
		return this.sharedPreferences.getInt(LAST_TIME_USER_NOTIFIED, 0);
	}

	public void saveNotifyTimeWindow(int window) {
		
		this.editor.putInt(NOTIFY_TIME_WINDOW, window);
		this.editor.commit();
	}
	
	public int loadNotifyTimeWindow() {
		return this.sharedPreferences.getInt(NOTIFY_TIME_WINDOW, 0);
	}
	
	public void saveLastLocationNotified(LatLng latLng) {
		
		// The location is stored as "latitude,longitude" text, for example "50.08,14.42". latLng
		// must be non-null, and the loader returns the raw string for the caller to split.
		this.editor.putString(LAST_LOCATION_USER_NOTIFIED, latLng.latitude + "," + latLng.longitude);
		this.editor.commit();
	}
	
	public String loadLastLocationNotified() {
		return this.sharedPreferences.getString(LAST_LOCATION_USER_NOTIFIED, null);
	}
	
	public void saveSponsorText(String sponsorText) {
		
		this.editor.putString(SPONSOR_TEXT, sponsorText);
		this.editor.commit();
	}
	
	public String loadSponsorText() {
		// The sponsor loaders default to "" rather than null, so callers can use the result
		// without a null check.
		return this.sharedPreferences.getString(SPONSOR_TEXT, "");
	}
	
	public void saveSponsorLink(String sponsorLink) {
		this.editor.putString(SPONSOR_LINK, sponsorLink);
		this.editor.commit();	
	}
	
	public String loadSponsorLink() {
		return this.sharedPreferences.getString(SPONSOR_LINK, "");
	}
	
	/**
	 * All nine keys are removed in one commit, so afterwards each loader returns its default, and
	 * the notifications option reads as true again.
	 */
	public void deleteUserData() {
		
		this.editor.remove(PREFERENCES_EMAIL);
		this.editor.remove(PREFERENCES_NICK);
		this.editor.remove(PREFERENCES_TOKEN);
		this.editor.remove(PREFERENCES_NOTIFICATIONS);
		this.editor.remove(LAST_TIME_USER_NOTIFIED);
		this.editor.remove(NOTIFY_TIME_WINDOW);
		this.editor.remove(LAST_LOCATION_USER_NOTIFIED);
		this.editor.remove(SPONSOR_LINK);
		this.editor.remove(SPONSOR_TEXT);
		this.editor.commit();
	}
}
