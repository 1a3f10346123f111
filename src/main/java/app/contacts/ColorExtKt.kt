package app.contacts

import androidx.core.content.ContextCompat
import com.seltetor.cheetahdirectoryandroidlib.DCApplication

/**
 * Convenience wrapper for [ContextCompat.getColor] so Kotlin call sites can
 * obtain a resolved color ARGB [Int] in one call (e.g. `contextColor(R.color.x)`).
 */
fun DCApplication.contextColor(id: Int) = ContextCompat.getColor(this, id)
