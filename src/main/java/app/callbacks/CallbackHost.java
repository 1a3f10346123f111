package app.callbacks;

import cache.CachedItem;

/**
 * Receives {@link cache.CachedItem} objects.
 */
public interface CallbackHost {
    /**
     * @param callback the cached item.
     */
    void attach(CachedItem callback);
}
