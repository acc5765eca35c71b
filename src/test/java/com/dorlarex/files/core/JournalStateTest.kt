package com.dorlarex.files.core

import com.dorlarex.files.core.JobState.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class JournalStateTest {
    @Test fun onlyTheDeclaredMovesAreAllowed() {
        // Every pair answers (no state lacks its entry); list the job moves out of each state.
        val moves = JobState.values().associateWith { a -> JobState.values().filter { JournalState.canMove(a, it) }.toSet() }
        assertEquals(setOf(RUNNING, CANCELLED, FAILED, CLOSED), moves[PLANNED])
        assertEquals(setOf(RUNNING, DONE, PARTIAL, FAILED, CANCELLED, INTERRUPTED), moves[RUNNING])
        // Only a run can finish a job; a done job is never run again; closed is the end.
        assertEquals(setOf(RUNNING, CLOSED), moves[INTERRUPTED])
        assertEquals(setOf(CLOSED), moves[DONE])
        for (s in listOf(PARTIAL, FAILED, CANCELLED)) assertEquals("$s", setOf(RUNNING, CLOSED), moves[s])
        assertEquals(emptySet<JobState>(), moves[CLOSED])

        val stages = StepStage.values()
        for (a in stages) for (b in stages) {
            val ok = JournalState.canMove(a, b)
            if (a == b) assertEquals("$a stays", true, ok)
            // A finished step never goes back to work, so a rerun never repeats an effect.
            if (a.terminal && a != b) assertEquals("$a -> $b", b == StepStage.REMOVED && a != StepStage.SKIPPED && a != StepStage.REMOVED, ok)
        }
        // In-flight and failed steps can start over; a step is published only after it started.
        for (s in listOf(StepStage.STARTED, StepStage.STAGED, StepStage.FAILED)) assertEquals("$s", true, JournalState.canMove(s, StepStage.PENDING))
        assertFalse(JournalState.canMove(StepStage.PENDING, StepStage.PUBLISHED))
        assertFalse(JournalState.canMove(StepStage.PENDING, StepStage.STAGED))
        assertFalse(JournalState.canMove(StepStage.STAGED, StepStage.DONE))
        assertFalse(JournalState.canMove(StepStage.FAILED, StepStage.DONE))
    }
}
