/*
 * Robolectric tests of the home screen on a 400 by 800 dp layout: startup pruning of the job
 * journal, night-mode colors, the location rows, the missing all-files-access path and the
 * settings sheet. Each test seeds the database or files under root first, then starts
 * FilesActivity so it reads that state, and checks the rows Host reads back or what taps launch.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.widget.TextView
import com.dorlarex.files.App
import com.dorlarex.files.UiTest
import com.dorlarex.files.core.JobKind
import com.dorlarex.files.core.JobRecord
import com.dorlarex.files.core.JobState
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.tap
import com.dorlarex.files.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeTest : UiTest() {
    /**
     * A getter, so each use reads the current application; the cast to App gives access to db and
     * journal.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Inserts a COPY job with no items in the given state and returns its id, which the tests
     * compare against journal lookups.
     */
    private fun job(state: JobState) = app.db.insertJob(JobRecord(kind = JobKind.COPY, state = state, title = "Copy a"), emptyList())

    /** Job 1: App's startup marks a job left RUNNING as INTERRUPTED and keeps the newest 50 closed jobs. */
    @Test fun startup() {
        val running = job(JobState.RUNNING)
        // 52 closed jobs against a limit of 50, so exactly the first two inserted should be
        // removed.
        val closed = (1..52).map { job(JobState.CLOSED) }
        // onCreate runs again by hand so the startup steps see the rows inserted above; the
        // activity is started only after that.
        app.onCreate()  // the process starting again over the seeded journal
        val a = start()
        // Checks that the activity is bound to the same App instance whose onCreate was just
        // rerun.
        assertSame(app, a.application)
        assertEquals(JobState.INTERRUPTED, app.journal.job(running).state)
        // Ids are compared sorted, so the two lowest (oldest) ids must be gone: 52 minus 50 leaves
        // closed.drop(2); the filter leaves out the interrupted job.
        assertEquals(closed.drop(2), app.db.jobs().filter { it.state == JobState.CLOSED }.map { it.id }.sorted())
    }

    /** Job 2: the palette, window background and bar icons follow the activity's night mode. */
    @Test fun nightMode() {
        var a = start()
        assertFalse(Design.dark)
        // Masking with the flag isolates the light-status-bar bit; equal to the flag means dark
        // icons on a light bar in day mode.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, a.window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
        // "+night" adds to the current qualifiers, and a new activity is started because the first
        // one keeps the configuration it was created with.
        RuntimeEnvironment.setQualifiers("+night")
        a = Host.start().get()
        assertTrue(Design.dark)
        // 0xFF000000 is opaque black as an ARGB int.
        assertEquals(0xFF000000.toInt(), (a.window.decorView.background as ColorDrawable).color)
        // A zero result means the light-status-bar bit is cleared, so the bar icons are light.
        assertEquals(0, a.window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
    }

    /** Job 3: the locations, with a bold Jobs row counting interrupted jobs and only the shortcuts that exist. */
    @Test fun locations() {
        // Only these two shortcut folders exist, so only they should appear among the shortcut
        // rows.
        File(root, "Download").mkdir(); File(root, "Pictures").mkdir()
        // One interrupted job is what the Jobs row counts as "1 interrupted".
        job(JobState.INTERRUPTED)
        val a = start()
        val rows = Host.rows(a)
        // The storage row's free and total sizes depend on the host, so it is matched by pattern
        // and left out of the exact list below.
        assertTrue(rows.toString(), rows[1].matches(Regex("Internal storage \\| .+ free of .+")))
        assertEquals(listOf("Jobs | 1 interrupted", "Download | Internal storage", "Pictures | Internal storage",
            "Recent | Opened here", "Bookmarks | Saved folders", "Trash | Nothing is removed until you empty it",
            "Add folder | Selected folders only"), rows.take(1) + rows.drop(2))
        // single() fails if no TextView or more than one carries the exact text, so each face
        // check hits one label.
        fun face(t: String) = (views(a.page().view) { (it as? TextView)?.text == t }.single() as TextView).typeface
        assertSame(Design.BOLD, face("Jobs")); assertNotSame(Design.BOLD, face("Recent"))
        // Exactly one usage bar on the home page.
        assertEquals(1, views(a.page().view) { it is UsageBar }.size)
        a.tap("Download")
        assertEquals("Download", a.page().title)
    }

    /** Job 4: without all-files access, the row's sheet sends this app's all-files page or opens the picker. */
    @Test fun allFilesOff() {
        // With access off, the storage row and the Download or Trash rows are absent and the
        // notice row comes first.
        val a = start(access = false)
        assertEquals(listOf("All files access is off | Allow it, or add a folder", "Recent | Opened here",
            "Bookmarks | Saved folders", "Add folder | Selected folders only"), Host.rows(a))
        // The notice row opens a sheet; its Allow button sends the grant intent.
        a.tap("All files access is off"); a.tap("Allow")
        val grant = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, grant.action)
        // The package URI points the settings page at this app rather than at the general list.
        assertEquals("package:com.dorlarex.files", grant.dataString)
        // The sheet closes once the settings page is launched.
        assertFalse(a.sheets.isOpen)
        a.tap("All files access is off"); a.tap("Add folder")
        // Add folder from the same sheet starts the document tree picker for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).nextStartedActivityForResult.intent.action)
    }

    /** Job 5: the settings sheet from home and from a folder's More, kept in the settings file. */
    @Test fun settings() {
        // .secret starts with a dot, so it stays hidden until the hidden-files setting is on.
        File(root, "Docs").mkdir(); File(root, "Docs/.secret").writeText("x"); File(root, "Docs/seen.txt").writeText("x")
        // The preferences are read straight from the "settings" file to prove the toggles are
        // saved, not just shown.
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val a = start()
        a.tap("Settings"); a.tap("Thumbnails"); a.tap("Done")
        // The default passed here is false, so true can only come from the toggle.
        assertTrue(prefs.getBoolean("thumbs", false))
        a.tap("Internal storage"); a.tap("Docs")
        assertEquals(listOf("seen.txt"), names(a))
        // The same settings sheet opened from a folder's More menu.
        a.tap("More"); a.tap("Settings"); a.tap("Show hidden files")
        assertTrue(prefs.getBoolean("hidden", false))
        // The open listing picks up the change at once, with the dotfile sorted first.
        assertEquals(listOf(".secret", "seen.txt"), names(a))
        // The toggle's content description carries its state for accessibility.
        assertTrue(views(a.sheets.top!!) { it.contentDescription == "Show hidden files, on" }.isNotEmpty())
    }
}
