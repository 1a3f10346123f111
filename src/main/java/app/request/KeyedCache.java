package app.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic cache for storing and retrieving values organized by two-level keys.
 * Outer key represents a namespace or group; inner key is the entry identifier.
 *
 * <p>Backed by nested {@link HashMap}s.</p>
 *
 * @param <T> type of values stored in the cache.
 */
public abstract class KeyedCache<T> {
    /**
     * Outer map is keyed by namespace and inner maps by entry. Both levels are plain HashMaps with
     * no synchronization.
     */
    protected Map<String, Map<String, T>> cache = new HashMap<>();

    /**
     * Stores a value under given namespace and entry key.
     *
     * @param key   namespace/group key.
     * @param hash  entry key.
     * @param value value to store.
     */
    protected void put(String key, String hash, T value) {
        // The inner map is created on the first put, so a namespace exists only after something
        // has been stored in it.
        Map<String, T> map = cache.get(key);
        if (map == null) {
            map = new HashMap<>();
            cache.put(key, map);
        }
        map.put(hash, value);
    }

    /**
     * Retrieves a cached value.
     *
     * @param key   namespace/group key.
     * @param hash  entry key.
     * @return stored value or null if not present.
     */
    protected T get(String key, String hash) {
        Map<String, T> map = cache.get(key);
        return map != null ? map.get(hash) : null;
    }

    /**
     * Retrieves all entries under one namespace.
     * @param key   namespace/group key.
     * @return map of entry key to value, or null if namespace absent.
     */
    protected Map<String, T> getAll(String key) {
        return cache.get(key);
    }

    /**
     * Removes the whole namespace and returns the value stored in it under the entry key.
     *
     * @param key   namespace/group key.
     * @param hash  entry key.
     * @return removed value or null if not present.
     */
    protected T remove(String key, String hash) {
        // Drops every entry under this key, not just the one for hash. A later get on any entry in
        // this namespace returns null.
        Map<String, T> map = cache.remove(key);
        if (map != null) {
            return map.remove(hash);
        }
        return null;
    }

}
