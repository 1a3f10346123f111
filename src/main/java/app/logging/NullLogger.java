/*
 * Implements Logger2 with empty methods, discarding every message and throwable. Passing it to
 * LogFacade.setLogger silences all output, which setLogger accepts where null would be rejected.
 */
package app.logging;

final class NullLogger implements Logger2 {
	@Override public void warn(String tag, String msg, Object...params) {}
	@Override public void info(String tag, String msg, Object...params) {}
	@Override public void errorWithCause(Throwable t, String tag, String msg, Object...params) {}
	@Override public void warnWithCause(Throwable t, String tag, String msg, Object...params) {}
	@Override public void debug(String tag, String msg, Object...params) {}
	@Override public void error(String tag, String msg, Object...params) {}
}
