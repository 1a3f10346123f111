package app.source;

/**
 * The local side of a sync: where the sync controller keeps the run's bookkeeping.
 */
public interface LocalDataSource {
}
