package cz.peldedex.contracts.android.whisperscorners.utils;

import android.util.Log;

/**
 * Writes a line to the Android log at the given level; a null message is logged as "null".
 */
public class SmartLog {

	public enum LogLevel {
		DEBUG, INFO, WARN, ERROR
	}

	public static void Log(LogLevel level, String tag, String msg) {
		String message = String.valueOf(msg);
		switch (level) {
			case DEBUG:
				Log.d(tag, message);
				break;
			case INFO:
				Log.i(tag, message);
				break;
			case WARN:
				Log.w(tag, message);
				break;
			case ERROR:
				Log.e(tag, message);
				break;
		}
	}
}
