// Stand-in for Realm Java's io.realm.RealmList: a list field of a model. Unmanaged it is a plain list;
// copied into a Realm it becomes managed: it can be queried and heard, and is valid while its owner is.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    private final List<E> items = new ArrayList<>();
    Realm.Store store;
    Object owner;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    public boolean isManaged() {
        return store != null;
    }

    public boolean isValid() {
        return store == null || store.contains(owner);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(managedStore(), () -> new ArrayList<>(this));
    }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        managedStore().addListener(this, listener);
    }

    public void removeAllChangeListeners() {
        managedStore().removeListener(this, null);
    }

    private Realm.Store managedStore() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        return store;
    }
}
