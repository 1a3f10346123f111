package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.AppUtils
import app.fragment.BaseCheetahDialogFragment
import app.request.TaskResult
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import state.FragmentState2
import state.FragmentType

/**
 * Shows a web page in the app: a URL given in the arguments ("url"), or a group application's
 * page ("appModel"), signed with the URL the application carries or with its stored hash.
 * Subclasses add a JavaScript bridge through [addJavascriptInterface].
 */
open class WebFragment : BaseCheetahDialogFragment<FragmentState2>() {

    var webView: WebView? = null

    override fun getLayoutId(): Int = R.layout.fragment_web

    override fun getFragmentType(): FragmentType = FragmentType.WebFragment

    override fun createStateWrapper(): FragmentState2 = FragmentState2()

    override fun getScreenTitle(): String = arguments?.getString("title") ?: ""

    override fun onTaskCompleted(result: TaskResult) {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false

    /** Called before the page loads; the plain web screen adds no bridge. */
    open fun addJavascriptInterface() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webview)
        webView?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        addJavascriptInterface()
        pageUrl()?.let { webView?.loadUrl(it) }
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }

    /** The page to open: the "url" argument, else the application's signed URL. */
    fun pageUrl(): String? {
        val args = arguments ?: return null
        args.getString("url")?.let { return it }
        val app: RApplication = args.getParcelable("appModel") ?: return null
        app.urlWithHash?.let { return it }
        val uid = app.uid ?: UserAccountData.instance().getExtUserIdForGroupId(app.groupId)
        return AppUtils.buildItemUrl(null, app, uid, app.extGroupID, app.timestamp, app.viewer_hash)
    }

    companion object {

        /** The arguments every web screen starts from: its title. */
        @JvmStatic
        fun getBaseArgs(title: String?): Bundle = Bundle().apply { putString("title", title) }

        /**
         * A web screen on [url]. The flags ask the screen it returns to to reload its feed or
         * calendar items, or its check-in items, since the page may have changed them.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String?, url: String?, refreshAppSubItemsOnReplace: Boolean = false,
                        refreshCheckInItemsOnReplace: Boolean = false): WebFragment =
            WebFragment().apply {
                arguments = getBaseArgs(title).apply {
                    putString("url", url)
                    putBoolean("refresh_appsubitems_on_replace", refreshAppSubItemsOnReplace)
                    putBoolean("refresh_checkin_items_on_replace", refreshCheckInItemsOnReplace)
                }
            }

        /** A web screen on a group application's page. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String?, application: RApplication?, refreshAppSubItemsOnReplace: Boolean = false,
                        refreshCheckInItemsOnReplace: Boolean = false): WebFragment =
            WebFragment().apply {
                arguments = getBaseArgs(title).apply {
                    putParcelable("appModel", application)
                    putBoolean("refresh_appsubitems_on_replace", refreshAppSubItemsOnReplace)
                    putBoolean("refresh_checkin_items_on_replace", refreshCheckInItemsOnReplace)
                }
            }
    }
}
