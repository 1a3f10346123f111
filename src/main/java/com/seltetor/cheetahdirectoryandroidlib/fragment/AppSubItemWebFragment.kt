/*
 * Shows a web page for one sub item and gives its JavaScript a MobileInterface bridge. A
 * registration event from the page marks that item registered in the local database, and a message
 * call shows a toast. newInstance packs the item id, url and refresh flags into the arguments that
 * addJavascriptInterface reads back.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import app.core.AppUtils
import types.AppStatus
import java.util.Locale

class AppSubItemWebFragment : WebFragment() {

    override fun addJavascriptInterface() {
        // Without arguments or an item_id, no bridge is added, so the page gets no MobileInterface
        // object.
        val data = arguments ?: return
        val itemId = data.getString("item_id") ?: return
        webView?.addJavascriptInterface(MobileJsInterface(this.activity, itemId), "MobileInterface")
    }

    override fun onReplace() {
        controller?.findState(name)
        replaced = true
    }

    class MobileJsInterface(private val context: Context?, private val itemId: String) {
        @JavascriptInterface
        fun notifyEvent(event: String) {
            Log.d("JavascriptInterface", "Received $event")
            // Matching ignores case: "Registered" and "EVENT_REGISTERED" both update the item,
            // while other events are only logged. An item that is not found in the database is
            // skipped.
            val data = event.lowercase(Locale.ROOT)
            when(data) {
                "registered", "register", "event_registered" -> {
                    val model = AppDatabase.shared().appSubItemModel()
                    val appSubItem = model.loadItem(itemId)
                    appSubItem?.run {
                        this.is_registered = true
                        this.status = AppStatus.REGISTERED
                        model.updateSubItem(this)
                    }
                }
            }
        }

        @JavascriptInterface
        fun showMessage(data: String?) {
            Toast.makeText(context, data, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        fun newInstance(itemId: String, title: String?, url: String?,
                        refreshAppSubItemsOnReplace: Boolean,
                        refreshCheckInItemsOnReplace: Boolean) : AppSubItemWebFragment {
            // The title is rendered from markup to plain text before it goes into the base
            // arguments.
            val safeTitle = title?.let { AppUtils.toSpanned(it).toString() }
            val data = getBaseArgs(safeTitle)
            data.putString("item_id", itemId)
            data.putString("url", url)
            data.putBoolean("refresh_appsubitems_on_replace", refreshAppSubItemsOnReplace)
            data.putBoolean("refresh_checkin_items_on_replace", refreshCheckInItemsOnReplace)
            val fragment = AppSubItemWebFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
