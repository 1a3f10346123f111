package property.delegate

import kotlin.reflect.KProperty

/**
 * Property delegate which can notify when writing to the variable
 */
abstract class ObservableDelegate<V>(initialValue: V) : ReadWriteDelegate<Any?, V> {

    private var value = initialValue

    override operator fun getValue(thisRef: Any?, property: KProperty<*>): V = value

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        // Captured before the write so both callbacks see the previous value.
        val oldValue = this.value
        // A false return vetoes the write: the old value stays and afterChange is not called.
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        // Both callbacks run even when the new value equals the old one.
        this.value = value
        afterChange(property, oldValue, value)
    }

    /**
     * The `beforeChange` callback will be called before a property change
     */
    protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean {
        return true
    }

    /**
     * The `afterChange` callback will be called after a property change
     */
    protected open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) {
    }
}
