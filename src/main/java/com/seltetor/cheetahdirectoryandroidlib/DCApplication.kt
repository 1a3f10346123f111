package com.seltetor.cheetahdirectoryandroidlib

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Handler
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.memory.BitmapPoolType
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.platform.PlatformDecoderOptions
import com.google.firebase.FirebaseApp
import android.os.Looper
import android.util.Patterns
import app.permission.core.PreferencesManager
import app.core.ServiceLauncher
import com.seltetor.cheetahdirectoryandroidlib.service.SendUserDataIntentService
import app.alerts.AlertPresenter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.Configuration as WorkConfiguration
import com.filestack.StorageOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.mikepenz.iconics.Iconics
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps
import io.realm.Realm
import org.altbeacon.beacon.BeaconManager
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.regex.Pattern

/**
 * The application: holds the one instance the code reaches statically, the server address, the
 * sign-in session, the broadcast actions of sync and services, and the app-wide look (theme,
 * notification icon and colour) and input validators.
 */
class DCApplication : Application(), WorkConfiguration.Provider {

    companion object {
        /** Default directory server (production host). Runs and tests set [SERVER_URL_PROPERTY]. */
        const val DEFAULT_SERVER_URL = "https://api.service.example/"

        /** System property that points the app at another directory server, e.g. the stand-in. */
        const val SERVER_URL_PROPERTY = "directory.serverUrl"

        private var app: DCApplication? = null

        @JvmStatic
        val instance: DCApplication
            get() = app!!

        @JvmField
        val locale: Locale = Locale.ENGLISH

        @JvmField
        val appConfig = AppConfig(getStartedEnabled = true, termsEnabled = true)

        private var session: Session? = null

        @JvmStatic
        fun getSession(): Session {
            if (session == null) {
                session = instance.newSession()
            }
            return session!!
        }

        @JvmStatic
        fun color(id: Int): Int = ContextCompat.getColor(instance, id)

        @JvmStatic
        fun alertPresenter(): AlertPresenter = instance.alertPresenter

    }

    /** Switches the app reads from its build configuration. */
    class AppConfig(private val getStartedEnabled: Boolean, private val termsEnabled: Boolean) {
        fun isGetStartedEnabled() = getStartedEnabled
        fun isTermsEnabled() = termsEnabled
    }

    /** What services and notifications name the app by, and the action their results go out on. */
    class Session(private val appName: String, private val smallIconRes: Int, private val broadcastAction: String) {
        var activity: WeakReference<AppCompatActivity>? = null
        fun getAppName() = appName
        fun getSmallIconRes() = smallIconRes
        fun getBroadcastAction() = broadcastAction
    }

    private val handler = Handler(Looper.getMainLooper())

    val alertPresenter = AlertPresenter()

    val beaconManager: BeaconManager by lazy { BeaconManager.getInstanceForApplication(this) }

    /** UUID of the organisation's beacons (the default region). */
    val beaconUuid: String = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"

    val accountType: String
        get() = "$packageName.account"

    override fun onCreate() {
        super.onCreate()
        app = this
        // FirebaseInitProvider does this on a device; a host that creates no providers needs it here.
        FirebaseApp.initializeApp(this)
        Realm.init(this)
        // the layouts' SimpleDraweeViews need Fresco started before they inflate. Images are held in Java
        // buffers (the default native chunks need libimagepipeline.so, which loads on Android only) and
        // decoded into new bitmaps, not pooled ones (a host's BitmapFactory may not decode into a given bitmap)
        val images = ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setPoolFactory(PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build()))
        images.experiment().setPlatformDecoderOptions(PlatformDecoderOptions(true, false))
        Fresco.initialize(this, images.build())
        // the tiles' and alerts' "{faw-...}" icons: iconics 5 no longer finds this font through its "define_font_" resource
        Iconics.registerFont(FontAwesome)
        registerActivityLifecycleCallbacks(alertPresenter)
    }

    private fun newSession() = Session(getAppName(), getNotificationSmallIcon(), getServiceResultAction())

    /** A fresh session for a sign-in screen; the cached device and app details are read again. */
    fun prepareSession() {
        session = newSession()
    }

    fun bindSession(activity: AppCompatActivity) {
        getSession().activity = WeakReference(activity)
    }

    /** Signed in: the sign-in screen's session ends. */
    fun resetSession() {
        session = null
    }

    fun onActivated() {
    }

    fun onConnectionRestored() {
    }

    /** The privacy options toggled on the profile go to the server with the user's pending data. */
    fun applyPrivacyChanges() {
        ServiceLauncher.startService(this, null, SendUserDataIntentService::class.java, null)
    }

    // --- server and client identity ---

    fun getServerUrl(): String {
        val url = System.getProperty(SERVER_URL_PROPERTY) ?: DEFAULT_SERVER_URL
        return if (url.endsWith("/")) url else "$url/"
    }




    fun getClientType(): String = "android"

    fun getOrganizationIds(): Array<String> = emptyArray()

    fun getAppName(): String = getString(R.string.app_name)

    fun getAppTitle(): String = getString(R.string.app_name)

    fun getKeyStoreType(): String = "PKCS12"

    /** Marker an e-mail address may carry to pick the server's flow; stripped before sending. */
    fun getEmailMarker(): String = "##DC"

    fun getFirebaseToken(): Task<String> = FirebaseMessaging.getInstance().token

    fun getStorageOptions(): StorageOptions = StorageOptions.Builder().build()

    // --- broadcast actions ---

    fun getServiceResultAction() = "$packageName.SERVICE_RESULT"
    fun getSyncStartedAction() = "$packageName.SYNC_STARTED"
    fun getSyncStepAction() = "$packageName.SYNC_STEP"
    fun getSyncFinishedAction() = "$packageName.SYNC_FINISHED"
    fun getSyncErrorAction() = "$packageName.SYNC_ERROR"

    // --- look ---

    override fun getThemeResId() = R.style.AppTheme_NoActionBar

    fun getThemeColor(): Int = color(R.color.colorPrimary)

    fun getNotificationSmallIcon() = R.drawable.ic_stat_notify

    fun getNotificationColor(): Int = color(R.color.colorPrimary)

    fun isTablet(): Boolean =
        (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    fun hasFilterMenu() = true

    fun showPrivacyOptions() = true

    fun isWorkEmailOnly() = false

    fun isEmailTypeHidden() = false

    /** Home-page data older than this (ms) is refreshed when the page resumes. */
    fun dataRefreshInterval(): Long = 10 * 60 * 1000L

    fun getHandler(): Handler = handler

    /** WorkManager (reminder jobs) starts on first use with the default settings. */
    override fun getWorkManagerConfiguration(): WorkConfiguration = WorkConfiguration.Builder().build()

    fun isActivityAlive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

    // --- the signed-in user ---

    /** The signed-in member's profile as last stored, or null before the first profile sync. */
    fun getCurrentUser(): ContactAndProps? = PreferencesManager().getProfile()

    fun getCurrentUserName(): String? = getCurrentUser()?.contact?.getName()



    // --- validators ---

    fun getPhoneValidator(): Pattern = Patterns.PHONE

    fun getEmailValidator(): Pattern = Patterns.EMAIL_ADDRESS
}
