// Stand-in for Realm Java's io.realm.RealmObject (Realm can't load on a desktop JVM): base of the model
// classes. An object is managed once copied into a Realm and stays valid until it is deleted.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm.Store store;

    public boolean isManaged() {
        return store != null;
    }

    public boolean isValid() {
        return store == null || store.contains(this);
    }
}
