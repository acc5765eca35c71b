package com.dorlarex.files

import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorlarex.files.engine.Jobs
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.ui.FilesActivity
import com.dorlarex.files.ui.JobPage
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** Mounts a fresh primary volume for each test and starts the app on it. */
abstract class UiTest {
    @get:Rule val tmp = TemporaryFolder()
    val root: File by lazy { tmp.newFolder("storage") }

    fun start(access: Boolean = true): FilesActivity {
        Host.storage(root)
        Host.allFiles(access)
        return Host.start().get()
    }

    /** Lets every submitted job end, then dismisses them, so no test sees another's jobs. */
    fun jobsDone() {
        Host.until { Jobs.running() == null && Jobs.live.all { it.finished } }
        Jobs.live.forEach { Jobs.dismiss(it) }
    }

    @After fun clearJobs() = jobsDone()

    /** The names in the page's list: each row's first text. */
    fun names(a: FilesActivity) = Host.rows(a).map { it.substringBefore(" | ") }

    /** Waits for the Jobs page that a started job opens, then for the job to end. */
    fun ran(a: FilesActivity) { Host.until { a.page() is JobPage }; jobsDone() }

    /** Mounts a second, removable volume labelled "SD card"; returns its root. */
    fun sdCard(): File = tmp.newFolder("sd").also {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("sd", it, "SD card", UserHandle.getUserHandleForUid(Process.myUid()), "mounted").build())
    }
}

/** The views under [v] (itself included) for which [match] holds. */
fun views(v: View, match: (View) -> Boolean): List<View> =
    listOf(v).filter(match) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), match) } } ?: emptyList())

/** Taps what shows [label] (its text or its spoken label), from the top sheet down, waiting up to 5 s for a
 *  list still loading to show it, then lets the app settle. */
fun FilesActivity.tap(label: String, long: Boolean = false) {
    fun find() = views(sheets.top ?: window.decorView) { it.isShown && (it.contentDescription == label || (it as? TextView)?.text?.toString() == label) }.firstOrNull()
    runCatching { Host.until(5) { find() != null } }
    val hit = find() ?: error("Nothing shows \"$label\":\n" + Host.screen(this))
    var v: View = hit
    while (!(if (long) v.isLongClickable else v.isClickable)) v = v.parent as View
    if (long) v.performLongClick() else v.performClick()
    Host.settle()
}
