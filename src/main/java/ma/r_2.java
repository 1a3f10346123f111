package ma;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.field.DecoratedDateTimeField;
import org.joda.time.field.FieldUtils;

/**
 * Wraps a field whose minimum is zero and reports zero as the maximum value,
 * so that the values run from one to the maximum.
 */
public final class r_2 extends DecoratedDateTimeField {
    /**
     * Constructor
     *
     * @param field field for wrapping, with a minimum value of zero
     * @param type type of the field
     */
    public r_2(final DateTimeField field, final DateTimeFieldType type) {
        // Only fields whose getMinimumValue() is zero are accepted, because zero is the value remapped to the
        // top of the range.
        super(field, type);
        if (field.getMinimumValue() != 0) {
            throw new IllegalArgumentException("Wrapped field's minumum value must be zero");
        }
    }

    @Override
    public long add(long instant, int value) {
        return getWrappedField().add(instant, value);
    }

    @Override
    public int get(long millis) {
        int value = getWrappedField().get(millis);
        // Zero reads as getMaximumValue(). For example, if getWrappedField() runs 0..23, a stored 0 reads as 24 and 1..23 pass
        // through unchanged.
        return value == 0 ? getMaximumValue() : value;
    }

    @Override
    public int getMaximumValue() {
        // One above the maximum of getWrappedField(), e.g. 23 becomes 24.
        return getWrappedField().getMaximumValue() + 1;
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }

    @Override
    public DurationField getLeapDurationField() {
        return getWrappedField().getLeapDurationField();
    }

    @Override
    public boolean isLeap(long instant) {
        return getWrappedField().isLeap(instant);
    }

    @Override
    public long remainder(long millis) {
        return getWrappedField().remainder(millis);
    }

    @Override
    public long roundCeiling(long millis) {
        return getWrappedField().roundCeiling(millis);
    }

    @Override
    public long roundFloor(long millis) {
        return getWrappedField().roundFloor(millis);
    }

    @Override
    public long roundHalfCeiling(long millis) {
        return getWrappedField().roundHalfCeiling(millis);
    }

    @Override
    public long roundHalfEven(long millis) {
        return getWrappedField().roundHalfEven(millis);
    }

    @Override
    public long roundHalfFloor(long millis) {
        return getWrappedField().roundHalfFloor(millis);
    }

    @Override
    public long set(long instant, int value) {
        // The inverse of get(): the maximum is written to getWrappedField() as zero.
        int max = getMaximumValue();
        FieldUtils.verifyValueBounds(this, value, 1, max);
        if (value == max) {
            value = 0;
        }
        return getWrappedField().set(instant, value);
    }
}
