/*
 * Abstract pair that is also a Map.Entry, with the left side as key and the right side as value.
 * Equality and hashing follow the Map.Entry rules, so it equals any entry with an equal key and
 * value, while ordering compares left first, then right.
 */
package pair;

import org.apache.commons.lang3.builder.CompareToBuilder;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public abstract class Pair2<L, R> implements Map.Entry<L, R>, Comparable<Pair2<L, R>>, Serializable {
    /**
     * Shared zero-length array typed as pairs.
     */
    public final static Pair2<?, ?>[] EMPTY = new EmptyPair[0];

    /**
     * Pair whose left and right are both null; setValue stores nothing and returns null.
     */
    private static final class EmptyPair<L, R>
            extends Pair2<L, R> {

        @Override
        public L getLeft() {
            return null;
        }

        @Override
        public R getRight() {
            return null;
        }

        @Override
        public R setValue(R value) {
            return null;
        }

    }
    @Override
    public int compareTo(final Pair2<L, R> other) {
                // The left values decide first, and the right values are compared only on a tie;
                // CompareToBuilder sorts a null before a non-null value.
                return new CompareToBuilder().append(getLeft(), other.getLeft()).append(getRight(),
                        other.getRight()).toComparison();
    }
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Map.Entry<?, ?>) {
            final Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
            return Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
        }
        return false;
    }

    public abstract L getLeft();

    @Override
    public final L getKey() {
        return getLeft();
    }

    public abstract R getRight();

    @Override
    public R getValue() {
        return getRight();
    }

    @Override
    public int hashCode() {
        // XOR of the key and value hashes, which keeps it consistent with equals against other
        // entries; a (null, null) pair hashes to 0.
        return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return "(" + getLeft() + "," + getRight() + ")";
    }
}
