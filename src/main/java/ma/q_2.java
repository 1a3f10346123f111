/*
 * Provides a Joda-Time DurationField for a DurationFieldType whose arithmetic is refused; it
 * reports itself unsupported yet precise. getInstance keeps a class-wide cache keyed by
 * DurationFieldType under a lock on the class. Equality and hashing go through the type's name.
 */
package ma;

import java.io.Serializable;
import java.util.HashMap;

import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;

/**
 * One shared instance per DurationFieldType key, created only through getInstance(). It reports zero
 * from getUnitMillis(), and both add() and getDifferenceAsLong() always throw.
 */
public final class q_2 extends DurationField implements Serializable {
    /**
     * Created lazily on the first getInstance call and guarded by the class lock; entries are only
     * ever added.
     */
    private static HashMap<DurationFieldType, q_2> cCache;
    private final DurationFieldType iType;

    public static q_2 getInstance(DurationFieldType type) {
        q_2 instance;
        synchronized (q_2.class) {
            // On the first call the map is created empty, so the lookup is skipped and a new
            // instance is made for the type.
            if (cCache == null) {
                cCache = new HashMap<>(7);
                instance = null;
            } else {
                instance = cCache.get(type);
            }

            if (instance == null) {
                instance = new q_2(type);
                cCache.put(type, instance);
            }
        }

        return instance;
    }

    private q_2(DurationFieldType type) {
        this.iType = type;
    }

    @Override
    public boolean isSupported() {
        // False tells Joda-Time callers not to use this field, though isPrecise still returns
        // true.
        return false;
    }

    public String getName() {
        return this.iType.getName();
    }

    @Override
    public final DurationFieldType getType() {
        return this.iType;
    }

    @Override
    public boolean isPrecise() {
        return true;
    }

    @Override
    public long getUnitMillis() {
        return 0L;
    }

    @Override
    public long add(long instant, int value) {
        throw unsupported();
    }

    @Override
    public long getDifferenceAsLong(long instant, long otherInstant) {
        throw unsupported();
    }

    @Override
    public int compareTo(DurationField other) {
        // Every instance compares as equal to any DurationField.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // Equality compares the getName() text rather than the DurationFieldType reference.
        if (other instanceof q_2) {
            q_2 field = (q_2) other;
            if (field.getName() == null) {
                return this.getName() == null;
            } else {
                return field.getName().equals(this.getName());
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also compares by name.
        return this.getName().hashCode();
    }

    @Override
    public String toString() {
        return "UnsupportedDurationField[" + this.getName() + ']';
    }

    /**
     * Returned rather than thrown, so callers write "throw unsupported()".
     */
    private UnsupportedOperationException unsupported() {
        // The message is built from the type's string form.
        return new UnsupportedOperationException(this.iType + " field is unsupported");
    }

}
