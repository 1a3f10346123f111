package app.source;

/**
 * Marker for what a bound service hands back to its listeners.
 */
public interface ServiceCallback {
}
