package app.ui

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Resolves a colour resource with the theme of the fragment's context.
 */
object ColorResolver {

    @JvmStatic
    fun resolve(fragment: Fragment, @ColorRes colorRes: Int): Int =
        ContextCompat.getColor(fragment.requireContext(), colorRes)
}
