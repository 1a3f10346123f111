package app.callbacks;

import model.CachedItem;

/**
 * Receives {@link model.CachedItem} objects.
 */
public interface CallbackHost {
    /**
     * @param callback the cached item.
     */
    void attach(CachedItem callback);
}
