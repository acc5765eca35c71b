/*
 * Host stand-in for the device under Robolectric: it mounts a primary storage volume at a folder
 * (StorageManager and Environment, as the system does), gives or takes the all-files grant (the app
 * op that the system's settings page sets), starts FilesActivity from the launcher intent, lets the
 * main thread and the app's background work run, and reads back what the screen shows.
 */
package com.dorlarex.files.stubs

import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorlarex.files.ui.FilesActivity
import com.dorlarex.files.ui.PagedListView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

object Host {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Mounts [root] as the primary volume, labelled [label]. */
    fun storage(root: File, label: String = "Internal storage") {
        root.mkdirs()
        // An absolute path is taken as it is: the user's external directory.
        ShadowEnvironment.addExternalDir(root.path)
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", root, label, UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                .setIsPrimary(true).build())
    }

    /** Sets the all-files grant as the system's settings page does. */
    fun allFiles(on: Boolean) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
            if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** Starts the launcher activity, as the home screen does, and lets its first screen load. */
    fun start(): ActivityController<FilesActivity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val c = Robolectric.buildActivity(FilesActivity::class.java, launch.setClassName(component.packageName, component.name))
        c.setup()
        settle()
        return c
    }

    /** Runs the main thread until it and the app's background work have been quiet for a while. */
    fun settle() {
        val main = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 4) {
            Thread.sleep(15)
            if (main.isIdle) quiet++ else { quiet = 0; main.idle() }
        }
    }

    /** Runs until [done] holds, or fails after [seconds]. */
    fun until(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            settle()
        }
    }

    /** The visible texts under [v], in screen order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first list on the page: each row's texts, joined. */
    fun rows(a: FilesActivity): List<String> {
        fun find(v: View): PagedListView<*>? = v as? PagedListView<*>
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val rows = find(a.page().view)?.getChildAt(0) as? ViewGroup ?: return emptyList()
        return (0 until rows.childCount).map { texts(rows.getChildAt(it)).joinToString(" | ") }.filter { it.isNotEmpty() }
    }

    /** What the screen shows: the header, the list's rows, the action row and any open sheet. */
    fun screen(a: FilesActivity): String = buildString {
        appendLine("Header: " + texts(a.header).joinToString(" "))
        rows(a).forEach { appendLine("  $it") }
        val actions = texts(a.actionRow)
        if (actions.isNotEmpty()) appendLine("Actions: " + actions.joinToString(" | "))
        a.sheets.top?.let { appendLine("Sheet: " + texts(it).joinToString(" | ")) }
    }

    /** Draws the window into a PNG at [out]. */
    fun png(a: FilesActivity, out: File) {
        val root = a.window.decorView
        val bm = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bm))
        out.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
