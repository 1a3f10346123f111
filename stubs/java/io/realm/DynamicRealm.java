// Stand-in for Realm Java's io.realm.DynamicRealm: the untyped view of a Realm handed to a migration.
package io.realm;

public class DynamicRealm {
    private final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    /** Deletes every object of every class. */
    public void deleteAll() {
        store.deleteAll();
    }
}
