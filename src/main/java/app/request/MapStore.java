package app.request;

import java.util.Map;

/**
 * Specialized keyed cache that stores items grouped by list key.
 *
 * @param <T> type of object stored in the cache.
 */
public class MapStore<T> extends KeyedCache<T> {
    /**
     * Stores a value under given key and hash.
     *
     * @param set   group identifier.
     * @param key  unique item hash.
     * @param value value to store.
     */
    public void store(String set, String key, T value) {
        super.put(set, key, value);
    }
    /**
     * Returns the live inner map, not a copy, or null for an unknown set. Writing to the returned
     * map changes the cache.
     */
    public Map<String,T> getMap(String set){
        return super.getAll(set);
    }
}
