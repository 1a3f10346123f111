package com.seltetor.cheetahdirectoryandroidlib.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.seltetor.cheetahdirectoryandroidlib.DirectoryEntryPoint
import com.seltetor.cheetahdirectoryandroidlib.R

class SplashActivity : AppCompatActivity() {
    private var handler: Handler? = null

    private fun launchDirectory(activity: SplashActivity) {
        val intent = Intent(activity, DirectoryEntryPoint::class.java)
        // Forward the launching intent's extras so the directory screen receives whatever the
        // splash was started with.
        intent.putExtras(activity.intent)
        activity.startActivity(intent)
        // Finish the splash so Back does not return to it.
        activity.finish()

        // Fade into the main screen
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_splash)
        // myLooper is null only on a thread without a looper, and then no launch is scheduled.
        val currentLooper = Looper.myLooper()
        if (currentLooper != null) {

            //we don't need the handler again if it was already created
            if (handler == null) {
                val newHandler = Handler(currentLooper)

                //Keep the splash screen up for a second before opening the directory
                newHandler.postDelayed({ launchDirectory(this@SplashActivity) }, 1000L)
                this.handler = newHandler
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restart the one-second wait each time the splash comes back to the foreground
        handler?.let {
            it.removeCallbacksAndMessages(null)
            it.postDelayed({ launchDirectory(this@SplashActivity) }, 1000L)
        }
    }

    override fun onPause() {
        handler?.removeCallbacksAndMessages(null)
        super.onPause()
    }
}
