package ma;

/**
 * Wraps a field whose minimum is zero and reports zero as the maximum value,
 * so that the values run from one to the maximum.
 */
public final class r_2 extends d_2 {
    /**
     * Constructor
     *
     * @param field field for wrapping, with a minimum value of zero
     * @param type type of the field
     */
    public r_2(final ja.c field, final ja.d_2 type) {
        // Only fields whose k() is zero are accepted, because zero is the value remapped to the
        // top of the range.
        super(field, type);
        if (field.k() != 0) {
            throw new IllegalArgumentException("Wrapped field's minumum value must be zero");
        }
    }

    @Override
    public long a(long instant, int value) {
        return C().a(instant, value);
    }

    @Override
    public int b(long millis) {
        int value = C().b(millis);
        // Zero reads as j(). For example, if C() runs 0..23, a stored 0 reads as 24 and 1..23 pass
        // through unchanged.
        return value == 0 ? j() : value;
    }

    @Override
    public int j() {
        // One above the maximum of C(), e.g. 23 becomes 24.
        return C().j() + 1;
    }

    @Override
    public int k() {
        return 1;
    }

    @Override
    public ja.g_2 h() {
        return C().h();
    }

    @Override
    public boolean o(long instant) {
        return C().o(instant);
    }

    @Override
    public long r(long millis) {
        return C().r(millis);
    }

    @Override
    public long s(long millis) {
        return C().s(millis);
    }

    @Override
    public long t(long millis) {
        return C().t(millis);
    }

    @Override
    public long u(long millis) {
        return C().u(millis);
    }

    @Override
    public long v(long millis) {
        return C().v(millis);
    }

    @Override
    public long w(long millis) {
        return C().w(millis);
    }

    @Override
    public long x(long instant, int value) {
        // The inverse of b(): the maximum is written to C() as zero.
        int max = j();
        g_2.g(this, value, 1, max);
        if (value == max) {
            value = 0;
        }
        return C().x(instant, value);
    }
}
