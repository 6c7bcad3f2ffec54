/*
 * Returns a throwable's stack trace as text through Android's Log helper.
 */
package me.lanlalin.ppme;

import android.util.Log;

/** Logging helpers. */
public final class Logger {
	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
}
