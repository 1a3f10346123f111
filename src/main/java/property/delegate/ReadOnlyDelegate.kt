/*
 * Declares the getValue operator that Kotlin's "by" syntax calls on each read.
 */
package property.delegate

import kotlin.reflect.KProperty

/**
 * Read-Only property delegate
 */
interface ReadOnlyDelegate<in T, out V> {

    operator fun getValue(thisRef: T, property: KProperty<*>): V

}
