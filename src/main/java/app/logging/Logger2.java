/*
 * Six logging levels, each taking a tag, a format message and optional parameters; the two
 * WithCause variants also carry a throwable.
 */
package app.logging;

public interface Logger2 {
	void warn(String tag, String msg, Object...params);
	void info(String tag, String msg, Object...params);
	void errorWithCause(Throwable t, String tag, String msg, Object...params);
	void warnWithCause(Throwable t, String tag, String msg, Object...params);
	void debug(String tag, String msg, Object...params);
	void error(String tag, String msg, Object...params);
}
