// Stand-in for Realm Java's io.realm.RealmChangeListener: told of a committed write on the looper it was added on.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
