// Stand-in for Realm Java's io.realm.Realm (Realm can't load on a desktop JVM: its AAR ships only Android
// native libraries). Objects live in memory, one store per configuration name, shared by every thread;
// instances are cached per thread and counted like Realm's. Writes need a transaction (one writer at a
// time); a commit tells the change listeners, on the looper each was added on. Model fields are read and
// written by reflection, so queries and copies work on any RealmObject subclass.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.PrimaryKey;
import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Nothing here checks the calling thread, unlike Realm, which throws IllegalStateException when a
 * Realm or its objects are used from a thread other than the one that opened it.
 */
public class Realm implements Closeable {
    private static final Map<String, Store> stores = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> threadInstances = ThreadLocal.withInitial(HashMap::new);
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static Context applicationContext;

    final Store store;
    private final RealmConfiguration configuration;
    private int references = 1;
    private boolean closed;
    private boolean inTransaction;
    private Map<Class<?>, List<Object>> beforeTransaction;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> mine = threadInstances.get();
        Realm realm = mine.get(configuration.name);
        if (realm != null) {
            realm.references++;
            return realm;
        }
        realm = new Realm(configuration, openStore(configuration));
        mine.put(configuration.name, realm);
        return realm;
    }

    /**
     * A stored schema version higher than the configuration's opens here without complaint, unlike
     * Realm, which throws IllegalArgumentException; and only a raised version triggers a
     * migration, while Realm also demands one when the model classes change at the same version.
     */
    private static synchronized Store openStore(RealmConfiguration configuration) {
        Store store = stores.get(configuration.name);
        if (store == null) {
            store = new Store(configuration.schemaVersion);
            stores.put(configuration.name, store);
        } else if (store.schemaVersion < configuration.schemaVersion) {
            if (configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(store), store.schemaVersion, configuration.schemaVersion);
            } else if (configuration.deleteIfMigrationNeeded) {
                store.deleteAll();
            } else {
                // Realm throws RealmMigrationNeededException here; this stub throws
                // IllegalStateException instead.
                throw new IllegalStateException("Migration is required: schema version " + store.schemaVersion
                        + " is older than " + configuration.schemaVersion);
            }
            store.schemaVersion = configuration.schemaVersion;
        }
        return store;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed || --references > 0) return;
        closed = true;
        // Realm drops a transaction's uncommitted writes when the instance closes inside it; this
        // stub only releases the write lock, so those writes stay in the store and no listener
        // hears of them.
        if (inTransaction) {
            inTransaction = false;
            store.writeLock.unlock();
        }
        Map<String, Realm> mine = threadInstances.get();
        if (mine.get(configuration.name) == this) mine.remove(configuration.name);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(store, () -> store.all(type));
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        store.writeLock.lock();
        beforeTransaction = store.snapshot();
        inTransaction = true;
    }

    /** Ends the write transaction, putting back the objects stored before it began. */
    public void cancelTransaction() {
        checkWriting();
        // The snapshot records only which objects each table held, so fields that
        // copyToRealmOrUpdate overwrote on objects already stored keep their new values, unlike
        // Realm, which rolls back every change of the transaction.
        store.restore(beforeTransaction);
        inTransaction = false;
        store.writeLock.unlock();
    }

    public void commitTransaction() {
        checkWriting();
        inTransaction = false;
        store.writeLock.unlock();
        store.committed();
    }

    /** Copies the object and every object it links to into this Realm; returns the stored copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkWriting();
        synchronized (store) {
            return copy(object, false, new IdentityHashMap<>());
        }
    }

    /** As copyToRealm, but an object whose primary key is already stored is updated in place. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkWriting();
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        synchronized (store) {
            return copy(object, true, new IdentityHashMap<>());
        }
    }

    public void deleteAll() {
        checkWriting();
        store.deleteAll();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkWriting() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    @SuppressWarnings("unchecked")
    private <E> E copy(E object, boolean update, Map<Object, Object> done) {
        if (object instanceof RealmObject && ((RealmObject) object).store == store) return object;
        Object copied = done.get(object);
        if (copied != null) return (E) copied;
        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        Object existing = key == null ? null : store.find(type, key, read(key, object));
        if (existing != null && !update) {
            // For a duplicate primary key Realm throws RealmPrimaryKeyConstraintException; this
            // stub throws IllegalArgumentException.
            throw new IllegalArgumentException("Primary key value already exists: " + read(key, object));
        }
        E target = existing != null ? (E) existing : newInstance(type);
        done.put(object, target);
        for (Field field : fields(type)) {
            Object value = read(field, object);
            if (value instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object item : (RealmList<?>) value) items.add(item instanceof RealmModel ? copy(item, update, done) : item);
                Object old = read(field, target);
                RealmList<Object> managed = old instanceof RealmList ? (RealmList<Object>) old : new RealmList<>();
                managed.clear();
                managed.addAll(items);
                managed.store = store;
                managed.owner = target;
                value = managed;
            } else if (value instanceof RealmModel) {
                value = copy(value, update, done);
            }
            write(field, target, value);
        }
        if (existing == null) {
            if (target instanceof RealmObject) ((RealmObject) target).store = store;
            store.add(target);
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type + " needs a constructor without arguments", e);
        }
    }

    /** The model's own fields (not static or transient), from its class up to RealmObject. */
    static List<Field> fields(Class<?> type) {
        return fieldCache.computeIfAbsent(type, t -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    result.add(f);
                }
            }
            return result;
        });
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    /** The value at a field path such as "alert.endDate"; null when a link on the way is null. */
    static Object valueAt(Object row, String path) {
        Object value = row;
        for (String name : path.split("\\.")) {
            if (value == null) return null;
            Field found = null;
            for (Field f : fields(value.getClass())) if (f.getName().equals(name)) found = f;
            if (found == null) throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + value.getClass().getSimpleName());
            value = read(found, value);
        }
        return value;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects of one Realm configuration, with its write lock and change listeners. */
    static final class Store {
        private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        private final List<Registration> listeners = new CopyOnWriteArrayList<>();
        final ReentrantLock writeLock = new ReentrantLock();
        long schemaVersion;
        private long version;

        Store(long schemaVersion) {
            this.schemaVersion = schemaVersion;
        }

        synchronized long version() {
            return version;
        }

        @SuppressWarnings("unchecked")
        synchronized <E> List<E> all(Class<E> type) {
            List<Object> table = tables.get(type);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }

        synchronized boolean contains(Object object) {
            List<Object> table = tables.get(object.getClass());
            if (table != null) for (Object o : table) if (o == object) return true;
            return false;
        }

        synchronized Object find(Class<?> type, Field key, Object value) {
            List<Object> table = tables.get(type);
            if (table != null) for (Object o : table) if (java.util.Objects.equals(read(key, o), value)) return o;
            return null;
        }

        synchronized void add(Object object) {
            tables.computeIfAbsent(object.getClass(), t -> new ArrayList<>()).add(object);
            version++;
        }

        synchronized Map<Class<?>, List<Object>> snapshot() {
            Map<Class<?>, List<Object>> copy = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            return copy;
        }

        synchronized void restore(Map<Class<?>, List<Object>> snapshot) {
            tables.clear();
            tables.putAll(snapshot);
            version++;
        }

        synchronized void deleteAll() {
            tables.clear();
            version++;
        }

        void committed() {
            synchronized (this) {
                version++;
            }
            // Every listener of the store is posted on every commit whether or not its collection
            // changed, whereas Realm calls a RealmResults or RealmList listener only when that
            // collection's contents changed.
            for (Registration r : listeners) {
                r.handler.post(() -> {
                    if (listeners.contains(r)) r.listener.onChange(r.collection);
                });
            }
        }

        @SuppressWarnings("unchecked")
        void addListener(Object collection, RealmChangeListener<?> listener) {
            // Realm throws IllegalStateException when a listener is added on a thread without a
            // Looper; this stub instead delivers that listener's calls on the main looper.
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            listeners.add(new Registration(collection, (RealmChangeListener<Object>) listener, new Handler(looper)));
        }

        /** Removes the collection's listener, or all of its listeners when listener is null. */
        void removeListener(Object collection, RealmChangeListener<?> listener) {
            listeners.removeIf(r -> r.collection == collection && (listener == null || r.listener == listener));
        }
    }

    private static final class Registration {
        final Object collection;
        final RealmChangeListener<Object> listener;
        final Handler handler;

        Registration(Object collection, RealmChangeListener<Object> listener, Handler handler) {
            this.collection = collection;
            this.listener = listener;
            this.handler = handler;
        }
    }
}
