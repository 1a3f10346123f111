/*
 * Sends warnings, errors and info to android.util.Log with messages built by BaseLogger.format,
 * and drops debug calls. It differs from the quiet logger only by keeping info, and it is
 * LogFacade's starting logger.
 */
package app.logging;

import android.util.Log;

final class AndroidReleaseLogger extends BaseLogger {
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
		
	}
	@Override public void error(String tag, String msg, Object...params) {
		Log.e(tag, format(msg, params));
	}
}
