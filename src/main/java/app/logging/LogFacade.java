/*
 * Static entry point that forwards every logging call to one replaceable Logger2, starting with
 * the release logger from LoggerRegistry. setLogger rejects null, so later calls always have a
 * logger to call. The enabled flag is only stored and reported; it does not gate forwarding.
 */
package app.logging;

public final class LogFacade {

	private static Logger2 logger = LoggerRegistry.getReleaseLogger();
	
	private static boolean enabled = false;
	
	public static void debug(String tag, String msg, Object...params) {
		logger.debug(tag, msg, params);
	}

	public static void error(String tag, String msg, Object...params) {
		logger.error(tag, msg, params);
	}

	public static void errorWithCause(Throwable t, String tag, String msg, Object...params) {
		logger.errorWithCause(t, tag, msg, params);
	}

	public static void info(String tag, String msg, Object...params) {
		logger.info(tag, msg, params);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setLogger(Logger2 logger) {
		if (logger == null) { throw new NullPointerException("Logger may not be null."); }
		LogFacade.logger = logger;
	}

	public static void setEnabled(boolean enabled) {
		LogFacade.enabled = enabled;
	}
	
	public static void warn(String tag, String msg, Object...params) {
		logger.warn(tag, msg, params);
	}


	public static void warnWithCause(Throwable t, String tag, String msg, Object...params) {
		logger.warnWithCause(t, tag, msg, params);
	}
	
}
