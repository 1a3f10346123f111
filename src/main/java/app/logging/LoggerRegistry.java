/*
 * Holds shared logger instances created when the class loads. Each getter returns the same null,
 * release or debug instance on every call, so loggers can be swapped into LogFacade without new
 * allocations.
 */
package app.logging;

public final class LoggerRegistry {

    private static final Logger2 nullLogger = new NullLogger();
    private static final Logger2 debugLogger = new AndroidDebugLogger();
    private static final Logger2 releaseLogger = new AndroidReleaseLogger();
    private static final Logger2 quietLogger = new AndroidQuietLogger();
    private static final ApiLogger sink = new ApiLogger();

    public static Logger2 getNullLogger(){
        return nullLogger;
    }

    public static Logger2 getReleaseLogger(){
        return releaseLogger;

    }

    public static Logger2 getDebugLogger(){
        return debugLogger;
    }
}
