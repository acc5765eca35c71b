/*
 * Runs Journal over FilesDatabase on the Robolectric application and reads rows back through the
 * database's own queries. This checks what Journal writes and what the database returns together.
 * The first test covers jobs, steps and the allowed state changes; the second covers recents and
 * bookmarks.
 */
package com.dorlarex.files.data

import com.dorlarex.files.core.Clash
import com.dorlarex.files.core.JobKind
import com.dorlarex.files.core.JobRecord
import com.dorlarex.files.core.JobState
import com.dorlarex.files.core.Journal
import com.dorlarex.files.core.StepKind
import com.dorlarex.files.core.StepRecord
import com.dorlarex.files.core.StepStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilesDatabaseTest {
    private val db = FilesDatabase(RuntimeEnvironment.getApplication())
    private val journal = Journal(db)

    /** The journal on the database: jobs and steps come back whole, newest job first, steps in order; a disallowed move throws and writes nothing; a deleted job takes its steps. */
    @Test fun journal() {
        // Sources with a space, a newline, + and % must come back unchanged.
        val job = JobRecord(kind = JobKind.MOVE, state = JobState.DONE, title = "Move", sources = listOf("/s/a b", "/s/c\nd", "/s/1+1%"),
            destDir = "/d", clash = Clash.REPLACE, created = 5, message = "m", totalBytes = 9)
        val steps = listOf(
            StepRecord(index = 0, kind = StepKind.COPY_FILE, src = "/s/a b", dest = "/d/a b", size = 3, srcModified = 4, hash = "h", stage = StepStage.DONE, extra = "e"),
            StepRecord(index = 1, kind = StepKind.DELETE_SOURCE, src = "/s/a b", link = 0))
        val first = journal.create(job, steps)
        val second = journal.create(job.copy(title = "Later"), emptyList())
        assertEquals(listOf(second, first), db.jobs().map { it.id })
        // create ignores the state passed in and stores the job as PLANNED under the new id.
        assertEquals(job.copy(id = first, state = JobState.PLANNED), db.job(first))
        // Steps come back in index order, tied to the job and PENDING, whatever stage they were
        // given.
        assertEquals(steps.map { it.copy(jobId = first, stage = StepStage.PENDING) }, db.steps(first))
        // The lambda fills the extra columns in the same write as the stage change.
        val started = journal.setStep(db.steps(first)[0], StepStage.STARTED) { it.copy(temp = "/d/t", destModified = 7, error = "x") }
        // STARTED to REMOVED is refused, and the refused write leaves the stored row as it was.
        assertThrows(IllegalStateException::class.java) { journal.setStep(started, StepStage.REMOVED) }
        assertEquals(started, db.steps(first)[0])
        journal.setJob(first, JobState.RUNNING)
        journal.setJob(first, JobState.DONE, "Moved")
        // DONE is final: going back to RUNNING throws, and the message set with DONE stays.
        assertThrows(IllegalStateException::class.java) { journal.setJob(first, JobState.RUNNING) }
        assertEquals(JobState.DONE to "Moved", db.job(first)!!.let { it.state to it.message })
        db.deleteJob(first)
        assertNull(db.job(first))
        // Deleting the first job also removed its steps; the second job stays.
        assertEquals(emptyList<StepRecord>() to listOf(second), db.steps(first) to db.jobs().map { it.id })
    }

    /** Recents: newest first, reopening moves one up, at most 100 kept. Bookmarks: by name ignoring case. */
    @Test fun recentsAndBookmarks() {
        for (i in 1..100) db.addRecent("r$i", "n$i")
        // The sleeps give each add a later time than the one before, since recents are ordered
        // newest first.
        Thread.sleep(2); db.addRecent("new", "new"); Thread.sleep(2); db.addRecent("r50", "again")
        // 101 distinct refs were added, but only 100 are kept.
        assertEquals(100, db.recents().size)
        // Re-adding r50 moves it to the top and takes the new name.
        assertEquals(listOf("r50" to "again", "new" to "new"), db.recents().take(2).map { it.ref to it.name })
        for ((ref, name) in listOf("1" to "cherry", "2" to "Banana", "3" to "apple")) db.setBookmark(ref, name, true)
        db.setBookmark("1", "cherry", false)
        // "apple" comes before "Banana" because case is ignored; the bookmark turned off is gone.
        assertEquals(listOf("apple", "Banana"), db.bookmarks().map { it.name })
        assertEquals(listOf(false, true), listOf(db.isBookmarked("1"), db.isBookmarked("2")))
    }
}
