/*
 * Gives every Fragment a tag equal to its runtime class name.
 */
package app.alerts

import androidx.fragment.app.Fragment

fun Fragment.fragmentTag(): String = this::class.java.name
