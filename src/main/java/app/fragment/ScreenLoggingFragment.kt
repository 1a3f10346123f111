/*
 * Base fragment that reports a screen view to ScreenTracker in onCreate, unless logInOnCreate is
 * false, and tints every options-menu icon with the theme's title_img_color. Calling
 * setHasOptionsMenu in onCreate is what makes onCreateOptionsMenu, and so colorizeMenu, run.
 */
package app.fragment

import android.content.res.TypedArray
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import app.core.ScreenTracker
import validation.BarcodeValidator
import app.ui.ColorResolver
import com.seltetor.cheetahdirectoryandroidlib.R

abstract class ScreenLoggingFragment: Fragment() {

    /**
     * Read in onCreate; a subclass sets it to false to call logScreenView itself at a later point.
     */
    open var logInOnCreate: Boolean = true

    protected open fun getScreenTitle(): String {
        // replace removes every occurrence of "Fragment", so FragmentHostFragment becomes Host
        // before splitting; the pieces are joined with single spaces.
        return BarcodeValidator
                .splitByCharacterTypeCamelCase(this::class.java.simpleName.replace("Fragment", ""))
                .joinToString(" ")
    }

    fun getActionBarIconsColor(): Int {
        val typedArray: TypedArray = requireActivity().theme.obtainStyledAttributes(intArrayOf(R.attr.title_img_color))
        // This is a resource id, not a color, and is -1 when the attribute is not a resource;
        // ColorResolver.resolve turns it into a color.
        val color: Int = typedArray.getResourceId(0, -1)
        typedArray.recycle()

        return color
    }

    fun colorizeMenu(menu: Menu) {
        val count: Int = menu.size()
        for (idx: Int in 0 until count) {
            val item: MenuItem = menu.getItem(idx)
            // Items without an icon are skipped by the safe call.
            item.icon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ColorResolver.resolve(this, getActionBarIconsColor()), BlendModeCompat.SRC_ATOP)
        }
    }

    open fun logScreenView() {
        ScreenTracker.trackScreenView(requireContext(), getScreenTitle(), this::class.java.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        if (logInOnCreate) {
            logScreenView()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        colorizeMenu(menu)
    }
}
