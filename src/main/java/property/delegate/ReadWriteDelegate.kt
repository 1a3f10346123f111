package property.delegate

import kotlin.reflect.KProperty

/**
 * Property delegate which also support writing on the property
 */
interface ReadWriteDelegate<in T, V> : ReadOnlyDelegate<T, V> {

    override operator fun getValue(thisRef: T, property: KProperty<*>): V

    /**
     * Adding setValue lets a `var` use `by` with this type, not just a `val`.
     */
    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)

}
