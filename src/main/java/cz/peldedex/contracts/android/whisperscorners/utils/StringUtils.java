package cz.peldedex.contracts.android.whisperscorners.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

	/**
	 * Parses a JSON object; text that is not one gives null.
	 */
	public static JSONObject stringToJSONObject(String string) {
		try {
			return new JSONObject(string);
		} catch (JSONException e) {
			SmartLog.Log(SmartLog.LogLevel.ERROR, "stringToJSONObject", e.toString());
			return null;
		}
	}
}
