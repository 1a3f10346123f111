/*
 * Sends every level, including debug and info, to android.util.Log under the given tag. Messages
 * are built with BaseLogger.format, and any throwable is passed on to Log so its stack trace is
 * logged.
 */
package app.logging;

import android.util.Log;

final class AndroidDebugLogger extends BaseLogger {
	@Override public void warn(String tag, String msg, Object...params) {
		Log.w(tag, format(msg, params));
	} 
	@Override public void info(String tag, String msg, Object...params) {
		Log.i(tag, format(msg, params));
	}
	@Override public void errorWithCause(Throwable t, String tag, String msg, Object...params) {
		Log.e(tag, format(msg, params), t);
	}
	@Override public void warnWithCause(Throwable t, String tag, String msg, Object...params) {
		Log.w(tag, format(msg, params), t);
	}
	@Override public void debug(String tag, String msg, Object...params) {
		Log.d(tag, format(msg, params));
	}
	@Override public void error(String tag, String msg, Object...params) {
		Log.e(tag, format(msg, params));
	}
}
