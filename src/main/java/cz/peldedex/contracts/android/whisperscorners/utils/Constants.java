/*
 * Holds app-wide tuning values, the server's date format and time zone, server endpoint URLs and
 * the JSON field names used in request and response bodies. Full URLs are built by joining HTTPS,
 * DOMAIN and a path. Some fragments carry no host, so callers must join them to a base URL
 * themselves.
 */
package cz.peldedex.contracts.android.whisperscorners.utils;

public class Constants {

	/**
	 * This field is not final, so any code can reassign it at runtime, and every reader then sees
	 * the new value.
	 */
	public static long REFRESH_THRESHOLD_SECONDS = 20;
	public static final double NEARBY_RADIUS_METERS = 120;
	public static final double FAREST_RADIUS_METERS = 2000;
	public static final boolean DEVELOPER_MODE = false;
	/**
	 * A fixed GMT offset ID, so parsing and formatting with it never shifts for daylight saving.
	 */
	public static final String SERVER_TIME_ZONE = "GMT+1";
	/**
	 * A SimpleDateFormat-style pattern with 24-hour HH, for example "2015-03-01 14:05:09".
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String DOMAIN = "citycorners.example/";
	/**
	 * SERVER ends with a slash, so the API paths below are appended without a leading one.
	 */
	public static final String SERVER = HTTPS + DOMAIN;
	public static final String SERVER_API_GET_CORNERS = SERVER + "api/v1/corners/index";
	public static final String SERVER_API_NEW_CORNER = SERVER + "api/v1/corners/new";
	/**
	 * GET_CORNER and CORNERS hold the same value and end with a slash, so a corner id can follow
	 * directly.
	 */
	public static final String SERVER_API_GET_CORNER = SERVER + "api/v1/corners/";
	public static final String SERVER_API_CORNERS = SERVER + "api/v1/corners/";
	public static final String SERVER_API_LOGIN = SERVER + "api/v1/users/login";
	public static final String SERVER_API_REGISTER = SERVER + "api/v1/users/register";
	public static final String SERVER_API_FORGOTTEN_PASSWORD = SERVER + "api/v1/users/password";
	/**
	 * The purchase paths have no host or API prefix, so they only work once joined to a base URL.
	 */
	public static final String SERVER_API_PURCHASE_SPONSOR = "purchase/sponsor/";
	public static final String SERVER_API_PURCHASE_UNLOCK = "purchase/unlock/";

	/**
	 * These fragments begin with a slash, unlike the purchase and report paths, so they join a URL
	 * that does not end in one.
	 */
	public static final String API_NEW_WHISP = "/whisps/new";
	public static final String API_WHISP_REPLY = "/reply";
	public static final String API_FAVORITE = "/favorite";
	
	/**
	 * This is the same "api/v1/" prefix that the literal corner and user URLs above spell out by
	 * hand.
	 */
	public static final String SERVER_JSON_API = Constants.SERVER + "api/v1/";
	public static final String SERVER_API_WHISPS = SERVER_JSON_API + "whisps/";
	
	public static final String JSON_OWNER = "owner";
	public static final String JSON_ROLE = "role";
	public static final String JSON_FAVORITE = "favorite";
	public static final String JSON_ERROR = "error";
	public static final String JSON_NEW_CONTENT = "new_content";
	public static final String JSON_WHISP_CONTENT = "content";
	public static final String JSON_WHISP_REPLIES = "replies";
	public static final String JSON_CREATED_AT = "created_at";
	public static final String JSON_STATE = "state";
	public static final String JSON_POST_TOKEN = "token";
	public static final String JSON_POST_TEXT = "text";
	public static final String JSON_POST_REPORT_TYPE = "report_type";
	public static final String JSON_POST_REPORT_TEXT = "report_text";
	public static final String JSON_POST_EMAIL = "email";
	public static final String JSON_POST_NICK = "nick";
	public static final String JSON_POST_NAME = "name";
	public static final String JSON_POST_PASS = "password";
	public static final String JSON_POST_PURCHASE_TOKEN = "purchase_token";
	/**
	 * A charset name rather than a JSON key.
	 */
	public static final String JSON_POST_UTF8 = "UTF-8";
	/**
	 * The Content-type header label, including the trailing colon.
	 */
	public static final String JSON_POST_HEADER_CONTENT_TYPE = "Content-type:";
	public static final String JSON_POST_HEADER_APPLICATION_JSON = "application/json";
	/**
	 * The prefix of the charset parameter in a Content-type value, joined with JSON_POST_UTF8 to
	 * give "charset=UTF-8".
	 */
	public static final String JSON_POST_CHARSET = "charset=";
	public static final String JSON_POST_FEEDBACK = "feedback";
	public static final String JSON_POST_LIKE = "like";
	public static final String JSON_WHISPS = "whisps";
	public static final String JSON_EMAIL = "email";
	public static final String JSON_NICK = "nick";
	public static final String JSON_URL = "url";
	public static final String JSON_CORNERS = "corners";
	public static final String JSON_TOKEN = "token";
	public static final String JSON_PASSWORD = "password";
	public static final String JSON_ID = "id";
	public static final String JSON_NAME = "name";
	public static final String JSON_HASHTAGS = "hashtags";
	public static final String JSON_LATITUDE = "latitude";
	public static final String JSON_LONGITUDE = "longitude";
	public static final String JSON_IMAGE = "image";
	/**
	 * Several constants share a value, for example JSON_IMAGE and JSON_POST_IMAGE both hold
	 * "image"; changing one does not change the other.
	 */
	public static final String JSON_POST_IMAGE = "image";
	public static final String JSON_POST_LATITUDE = "latitude";
	public static final String JSON_POST_LONGITUDE = "longitude";
	public static final String JSON_SPONSOR = "sponsor";
	public static final String JSON_SPONSOR_TEXT = "sponsor_text";
	public static final String JSON_SPONSOR_URL = "sponsor_url";
	public static final String JSON_UNLOCKED = "unlocked";

	public static final String SEND_FEEDBACK = "/feedbacks";
	public static final String REPORT_WHISP = "reports/whisp/";
	public static final String REPORT_CORNER = "reports/corner/";

	/**
	 * Server error text that is matched literally, so it must track the server's wording exactly.
	 */
	public static final String HAS_ALREADY_BEEN_TAKEN = "has already been taken";
	
	/**
	 * Uses plain http, unlike SERVER, which is built on HTTPS.
	 */
	public static final String PRIVACY_POLICY_LINK = "http://citycorners.example/privacy/";
	public static final String CORNER_SHARE_LINK = SERVER + "corners/";
	public static final String GOOGLE_PLAY_APP_LINK = "https://play.google.com/store/apps/details?id=cz.peldedex.contracts.android.whisperscorners";
	
	public static final String GPLAY_UNLOCK_CORNER = "unlock_corner";
	public static final String GPLAY_SPONSOR_CORNER = "sponsor_corner";
}
