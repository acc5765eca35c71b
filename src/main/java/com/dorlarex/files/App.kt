/*
 * Holds the process-wide database, journal and settings, each created lazily on first use, and
 * runs the journal and database housekeeping at startup before any screen opens. A lifecycle
 * callback keeps Design.dark in step with each activity's night mode, paints the window background
 * and picks the system-bar icon contrast.
 */
package com.dorlarex.files

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowInsetsController
import com.dorlarex.files.core.Journal
import com.dorlarex.files.data.FilesDatabase
import com.dorlarex.files.ui.Design

class App : Application() {
    val db: FilesDatabase by lazy { FilesDatabase(this) }
    /**
     * Built from db, so the first access to journal also opens the database.
     */
    val journal: Journal by lazy { Journal(db) }
    val settings: Settings by lazy { Settings(this) }

    override fun onCreate() {
        super.onCreate()
        // getInstance reads this lateinit field, so calling it before onCreate reaches here
        // throws.
        instance = this
        // Both calls share one catch, so an exception from markInterrupted also skips prune, and
        // startup continues either way.
        try {
            journal.markInterrupted()   // jobs that died with the process
            db.prune()
        } catch (e: Exception) {
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            // Re-read on every resume, not only at creation.
            override fun onActivityResumed(a: Activity) { Design.dark = isNight(a) }
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, o: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
            override fun onActivityPreCreated(a: Activity, savedInstanceState: Bundle?) {
                Design.dark = isNight(a)
                // Paint every window background in the theme's paper color.
                a.window.setBackgroundDrawable(ColorDrawable(Design.PAPER))
            }
            override fun onActivityPostCreated(a: Activity, savedInstanceState: Bundle?) {
                // Light paper wants dark icons, dark wants light ones.
                a.window.insetsController?.setSystemBarsAppearance(
                    if (Design.dark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                )
            }
        })
    }

    // Night mode as reported by the activity's current configuration.
    private fun isNight(a: Activity): Boolean =
        a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    companion object {
        private lateinit var instance: App
        fun getInstance() = instance
        /**
         * Works from any Context because it goes through applicationContext.
         */
        fun of(ctx: Context) = ctx.applicationContext as App
    }
}
