package ma;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One shared instance per ja.h_2 key, created only through h(). It reports zero from d(), and both
 * a() and b() always throw.
 */
public final class q_2 extends ja.g_2 implements Serializable {
    private static HashMap<ja.h_2, q_2> b;
    private final ja.h_2 a;

    public static q_2 h(ja.h_2 type) {
        q_2 instance;
        // Locking on the class means concurrent callers get the same instance for a type and never
        // mutate the map at the same time.
        synchronized (q_2.class) {
            // The map is created on the first call, so that call always builds a new instance.
            if (b == null) {
                b = new HashMap<>(7);
                instance = null;
            } else {
                instance = b.get(type);
            }

            if (instance == null) {
                instance = new q_2(type);
                b.put(type, instance);
            }
        }

        return instance;
    }

    private q_2(ja.h_2 type) {
        this.a = type;
    }

    @Override
    public boolean f() {
        return false;
    }

    public String i() {
        return this.a.e();
    }

    @Override
    public final ja.h_2 c() {
        return this.a;
    }

    @Override
    public boolean e() {
        return true;
    }

    @Override
    public long d() {
        return 0L;
    }

    @Override
    public long a(long instant, int value) {
        throw j();
    }

    @Override
    public long b(long instant, long otherInstant) {
        throw j();
    }

    @Override
    public int compareTo(ja.g_2 other) {
        // Every instance compares as equal to any ja.g_2.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // Equality compares the i() text rather than the ja.h_2 reference.
        if (other instanceof q_2) {
            q_2 field = (q_2) other;
            if (field.i() == null) {
                return this.i() == null;
            } else {
                return field.i().equals(this.i());
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.i().hashCode();
    }

    @Override
    public String toString() {
        return "UnsupportedDurationField[" + this.i() + ']';
    }

    /**
     * Returned rather than thrown, so callers write "throw j()".
     */
    private UnsupportedOperationException j() {
        return new UnsupportedOperationException(this.a + " field is unsupported");
    }

}
