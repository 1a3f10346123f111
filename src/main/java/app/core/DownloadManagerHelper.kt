/*
 * Provides helpers for opening Custom Tabs in the app's theme color and for handling the system
 * download manager package. One helper checks whether that package is disabled, and another sends
 * the user to its settings screen so it can be turned back on.
 */
@file:JvmName("DownloadManagerHelper")

package app.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R

private const val DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads"

/**
 * Sets only the toolbar color; the caller still builds and launches the intent.
 */
fun createCustomTabsIntentBuilder(): CustomTabsIntent.Builder {
    val argb = DCApplication.instance.getThemeColor()
    return CustomTabsIntent.Builder().apply {
        setToolbarColor(argb)
    }
}

fun isDownloadManagerEnabled(): Boolean {
    val pm = DCApplication.instance.packageManager
    // All three disabled states map to false; enabled, default and any other value map to true.
    return when (pm.getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE_NAME)) {
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> false
        else -> true
    }
}

/**
 * Shows a long toast naming the app, then opens the download manager's app details screen, falling
 * back to the general app settings list if no activity handles that screen.
 */
fun openDownloadManagerSettings(context: Context) {
    Toast.makeText(
        context,
        context.getString(R.string.enable_download_manager) + DCApplication.instance.getAppName(),
        Toast.LENGTH_LONG
    ).show()
    try {
        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$DOWNLOAD_MANAGER_PACKAGE_NAME")
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        val intent = Intent(ACTION_MANAGE_APPLICATIONS_SETTINGS)
        context.startActivity(intent)
    }
}
