/*
 * Logs through android.util.Log under tags prefixed with "TRuntime.". Below API 26 the prefixed
 * tag is cut to 23 characters. Messages are formatted with String.format only after Log.isLoggable
 * passes for that level.
 */
package app.log;

import android.os.Build;
import android.util.Log;

/**
 * This class provides some helper functions for
 * logging with tags greater than 23 characters.
 */
public abstract class TagLog {
	
	/**
	 * Example: "TRuntime." (9 chars) plus "DetailFragmentLoader" (20) gives 29 chars, cut to
	 * "TRuntime.DetailFragment".
	 */
	private static String joinTruncated(String tag, String msg) {
		String out = tag + msg;
		if (out.length() > 23) {
			out = out.substring(0, 23);
		}
		return out;
	}
	
	// Below API 26 the prefixed tag is cut to 23 characters.
	private static String tagFor(String tag) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
					? joinTruncated("TRuntime.", tag)
					: "TRuntime." + tag;
	}
	
	public static void info(String tag, String msg, Object arg) {
		tag = tagFor(tag);
		// Checking first avoids formatting messages that would be dropped.
		if (Log.isLoggable(tag, Log.INFO)) {
			Log.i(tag, String.format(msg, arg));
		}
	}
	
	public static void warn(String tag, String msg, Object arg) {
		tag = tagFor(tag);
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, String.format(msg, arg));
		}
	}
	
	public static void error(String tag, String msg, Throwable tr) {
		tag = tagFor(tag);
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, msg, tr);
		}
	}
	
	public static void debug(String tag, String msg, Object arg) {
		tag = tagFor(tag);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, String.format(msg, arg));
		}
	}
	
	public static void debugArgs(String tag, String msg, Object... args) {
		tag = tagFor(tag);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, String.format(msg, args));
		}
	}
}
