package app.request;

/**
 * Specialized keyed cache that stores items grouped by list key.
 *
 * @param <T> type of object stored in the cache.
 */
public class CacheStore<T> extends KeyedCache<T> {
    /**
     * Stores a value under given key and hash.
     *
     * @param key   group identifier.
     * @param hash  unique item hash.
     * @param value value to store.
     */
    public void store(String key, String hash, T value) {
        super.put(key, hash, value);
    }

    /** @return number of stored groups. */
    public int count() {
        // Counts namespaces, not entries. Because take removes a whole namespace, a take on a key
        // that is present lowers this count by one.
        return cache.size();
    }

    /**
     * Retrieves a value by key and hash.
     *
     * @param key  group identifier.
     * @param hash item hash.
     * @return stored value or null if missing.
     */
    public T load(String key, String hash) {
        return super.get(key, hash);
    }

    /**
     * Removes the group and returns the value stored in it under the hash.
     *
     * @param key  group identifier.
     * @param hash item hash.
     * @return removed value or null if missing.
     */
    public T take(String key, String hash) {
        // Other entries stored under the same key are dropped as well.
        return super.remove(key, hash);
    }

}
