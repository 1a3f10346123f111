package browser

import androidx.browser.customtabs.CustomTabsIntent

/** The Custom Tab the app opens outside links in: the page's title shown in the bar. */
fun getCustomTabsBuilder(): CustomTabsIntent.Builder = CustomTabsIntent.Builder().setShowTitle(true)
