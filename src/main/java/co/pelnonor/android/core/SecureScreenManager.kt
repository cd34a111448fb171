/*
 * install sets FLAG_SECURE on the given activity at once and registers lifecycle callbacks, which
 * set it on each activity as it is created. application remembers the app already hooked, so
 * repeated installs add no second callback.
 */
package co.pelnonor.android.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager

/** Blocks screen capture (FLAG_SECURE) on the given activity and every activity created after it. */
object SecureScreenManager {
    private var application: Application? = null

    fun install(activity: Activity) {
        secure(activity)
        val app = activity.application
        // A null application leaves only the given activity secured.
        if (app == null || app === application) return
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = secure(a)
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    private fun secure(activity: Activity) {
        // Using the flag as its own mask changes no other window flag; an activity without a
        // window is skipped.
        activity.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }
}
