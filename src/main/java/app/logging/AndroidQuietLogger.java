/*
 * Sends only warnings and errors to android.util.Log. Info and debug calls return at once without
 * formatting their message, so no formatting work is done for them.
 */
package app.logging;

import android.util.Log;

final class AndroidQuietLogger extends BaseLogger {
	@Override public void warn(String tag, String msg, Object...params) {
		Log.w(tag, format(msg, params));
	} 
	@Override public void info(String tag, String msg, Object...params) {
		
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
