/*
 * Logs an Analytics event named "mobile_screen_view" with the screen name, class and URL, each cut
 * to 100 characters, plus the URL's "nd" query value.
 */
package app.core

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object ScreenTracker {
    fun trackScreenView(context: Context, screenName: String, className: String, url: String? = null) {
        val nd =
            try {
                if (url != null) Uri.parse(url)?.getQueryParameter("nd") ?: "(non existent)" else "(not applicable)"
            } catch (e: Exception) {
                CrashReporter.recordThrowable(e)
                "(not applicable)"
            }

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName.take(100))
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, className.take(100))
            putString(FirebaseAnalytics.Param.ITEM_BRAND, "Android")
            putString("url", "${url?.take(100) ?: "(no url)"}")
            putString("nd", nd)
        }
        mFirebaseAnalytics.logEvent("mobile_screen_view", bundle)
    }
}
