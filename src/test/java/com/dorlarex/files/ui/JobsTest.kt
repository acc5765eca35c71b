/*
 * UI and engine tests for background jobs: work submitted with Jobs.submit runs one at a time,
 * reports progress through its say callback, and shows on the Jobs page and in a notification. The
 * shared latch lets hold() block the single worker so later jobs queue as Waiting, and release()
 * opens it after each test. The rows helper polls before asserting so a mismatch shows the real
 * rows. The last test builds crashed copies straight through LocalFileOps and a FaultHook, then
 * recovers them from the UI.
 */
package com.dorlarex.files.ui

import android.app.Notification
import android.app.NotificationManager
import com.dorlarex.files.App
import com.dorlarex.files.UiTest
import com.dorlarex.files.core.FaultHook
import com.dorlarex.files.core.JobKind
import com.dorlarex.files.core.JobRecord
import com.dorlarex.files.core.JobState
import com.dorlarex.files.core.LocalFileOps
import com.dorlarex.files.core.OperationPlanner
import com.dorlarex.files.core.Point
import com.dorlarex.files.core.Stage
import com.dorlarex.files.data.Volumes
import com.dorlarex.files.engine.Jobs
import com.dorlarex.files.engine.Work
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class JobsTest : UiTest() {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Count 1, so one countDown releases hold; JUnit makes a new test instance, and so a new
     * latch, for each test.
     */
    private val latch = CountDownLatch(1)
    /** Runs first and holds the single worker until [latch] opens (always by the end of the test). */
    private fun hold(a: FilesActivity) = Jobs.submit(a, Work.Task("Hold") { _, say -> say("Half way"); latch.await(); "Held" })
    /**
     * Opening the latch after each test means a failed assertion cannot leave the worker blocked;
     * counting down an open latch does nothing.
     */
    @After fun release() = latch.countDown()
    /** Waits a little for the page's rows to read [want], then compares. */
    private fun rows(a: FilesActivity, vararg want: String) {
        // runCatching swallows the wait's failure so the assertEquals below reports wanted and
        // actual rows side by side.
        runCatching { Host.until(5) { Host.rows(a) == want.toList() } }
        assertEquals(want.toList(), Host.rows(a))
    }
    /**
     * Sorted so the asserts don't depend on the file system's listing order; !! fails if the
     * folder is missing.
     */
    private fun list(dir: String) = File(root, dir).list()!!.sorted()

    /** Job 29: one job at a time, its progress on the Jobs page and in a notification that opens that page. */
    @Test fun oneAtATimeWithNotification() {
        Host.storage(root); Host.allFiles(true)
        // The controller is kept so the notification's intent can be delivered to this same
        // activity.
        val c = Host.start(); val a = c.get()
        hold(a)
        // Queued behind Hold, so it shows Waiting until the latch opens.
        Jobs.submit(a, Work.Task("Next") { _, _ -> "Next done" })
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits for a single notification carrying Hold's progress text, which also shows Next has
        // not started.
        Host.until { nm.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "Half way" }
        val note = nm.allNotifications.single()
        assertEquals("Hold", note.extras.getCharSequence(Notification.EXTRA_TITLE))
        // savedIntent is the intent inside the notification's PendingIntent; delivering it as a
        // new intent should switch to JobPage.
        c.newIntent(shadowOf(note.contentIntent).savedIntent); Host.settle()
        assertTrue(a.page() is JobPage)
        // Newest job first: Next was submitted after Hold.
        rows(a, "Next | Waiting", "Hold | Half way")
        latch.countDown()
        rows(a, "Next | Next done", "Hold | Held")
        // No notification remains once both jobs have ended.
        assertEquals(0, nm.size())
    }

    /** Job 30: Cancel job on a running copy stops it before its next file; the finished file stays. */
    @Test fun cancelKeepsFinishedParts() {
        File(root, "Docs").mkdir(); File(root, "Dest").mkdir()
        File(root, "Docs/1.txt").writeText("one"); File(root, "Docs/3.txt").writeText("three")
        // A 16 MiB file (16 shl 20 = 16,777,216 bytes) sits second in name order between two small
        // text files.
        RandomAccessFile(File(root, "Docs/2.bin"), "rw").use { it.setLength(16L shl 20) }
        val a = start()
        // Hold keeps the worker busy, so the copy waits until the latch opens and can be opened on
        // the page before it starts.
        hold(a)
        a.tap("Internal storage"); a.tap("Docs"); a.tap("Select"); a.tap("Select all"); a.tap("Copy")
        a.back(); a.tap("Dest"); a.tap("Paste here")
        rows(a, "Copy 3 items to Dest | Waiting", "Hold | Half way")
        // Opens the copy's sheet, where Cancel job is offered.
        a.tap("Copy 3 items to Dest")
        // The copy was submitted after Hold, so it is the last live job.
        val copy = Jobs.live.last()
        latch.countDown()
        val end = System.currentTimeMillis() + 20_000
        // Spins for up to 20 seconds until the copy reports its second file; check fails with the
        // current progress line as its message.
        while (!copy.line.startsWith("2 of 3")) check(System.currentTimeMillis() < end) { copy.line }
        // The journal is held while the user confirms, so the copy can't finish a step meanwhile.
        synchronized(a.app.db) { a.tap("Cancel job") }
        Host.until { copy.finished }
        // The message counts only the file that finished before the cancel.
        rows(a, "Hold | Held", "Copy 3 items to Dest | Cancelled; 1 of 3 files copied")
        // Only 1.txt is in Dest: no partial 2.bin is left and 3.txt never started.
        assertEquals(listOf("1.txt"), list("Dest"))
    }

    /** Job 31: tapping a finished job dismisses it; Clear finished takes the rest, journal entries too. */
    @Test fun dismissAndClear() {
        val a = start()
        // A DONE record written straight to the database, so it is a journal entry and not a live
        // job.
        val done = app.db.insertJob(JobRecord(kind = JobKind.COPY, state = JobState.DONE, title = "Copy x", message = "Copied 1 item"), emptyList())
        Jobs.submit(a, Work.Task("One") { _, _ -> "One done" })
        Jobs.submit(a, Work.Task("Two") { _, _ -> "Two done" })
        Host.until { Jobs.live.all { it.finished } }
        a.tap("Jobs")
        // Live jobs, newest first, are listed above the journal entry.
        rows(a, "Two | Two done", "One | One done", "Copy x | Copied 1 item")
        // Tapping a finished job takes it off the page.
        a.tap("One")
        rows(a, "Two | Two done", "Copy x | Copied 1 item")
        a.tap("Clear finished")
        rows(a, "No jobs")
        // Clear finished marks the journal entry CLOSED; the record stays in the database.
        assertEquals(JobState.CLOSED, app.journal.job(done).state)
        assertEquals(0, Jobs.live.size)
    }

    /** Job 32: copies that died before their second file was published are shown, then resumed, kept or removed. */
    @Test fun recoverInterrupted() {
        Host.storage(root); Host.allFiles(true)
        val policy = Volumes.policy(app)
        val src = (1..3).map { File(root, "Docs/$it.txt").apply { parentFile!!.mkdirs(); writeText("$it") }.toPath() }
        for (d in listOf("D1", "D2", "D3")) {
            var n = 0
            // n is declared inside the loop, so each destination counts afresh: the first file is
            // published, and the hook throws just before the second one is.
            val crash = FaultHook { p, s, _ -> if (p == Point.BEFORE && s == Stage.PUBLISH && ++n == 2) throw IllegalStateException("process died") }
            // Runs the copy engine directly with the app's journal, so the record of each failed
            // copy stays behind for the UI.
            val ops = LocalFileOps(policy, app.journal, crash)
            // start plans and records the copy and returns its id; run carries it out.
            val id = ops.start(OperationPlanner(policy).copy(src, File(root, d).apply { mkdir() }.toPath()))
            // The thrown error escapes run, so the journal entry is never closed.
            assertThrows(IllegalStateException::class.java) { ops.run(id) }
        }
        // The same marking the app does at startup, done by hand before the activity starts.
        app.journal.markInterrupted()
        val a = Host.start().get()
        a.tap("Jobs")
        // Newest first: D3, D2, then D1.
        rows(a, *(3 downTo 1).map { "Copy 3 items to D$it | Interrupted. Tap to choose what to do" }.toTypedArray())
        a.tap("Copy 3 items to D1")
        // The detail shows the first file as done and the second as partly copied, the step the
        // hook stopped.
        assertTrue(Host.screen(a), Host.screen(a).contains("Interrupted. Tap to choose what to do\n1 done\n1 partly copied"))
        a.tap("Resume"); jobsDone()
        assertEquals(listOf("1.txt", "2.txt", "3.txt"), list("D1"))
        // The last file's content matches its source, so the resume copied the rest and did not
        // only make empty names.
        assertEquals("3", File(root, "D1/3.txt").readText())
        a.tap("Copy 3 items to D2"); a.tap("Keep partial copy"); jobsDone()
        // Keep partial copy leaves the finished file and the partly copied one as they are.
        assertEquals(listOf("1.txt", "2.txt"), list("D2"))
        // Remove partial copy asks again; the second Remove confirms.
        a.tap("Copy 3 items to D3"); a.tap("Remove partial copy"); a.tap("Remove"); jobsDone()
        assertEquals(emptyList<String>(), list("D3"))
        // Only the resumed copy remains on the page, now with its finished message.
        rows(a, "Copy 3 items to D1 | Copied 3 items")
    }
}
