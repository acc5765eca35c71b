/*
 * Lists jobs by merging in-memory live work from Jobs with records from the app's journal, and
 * turns a tap on a row into cancelling, dismissing, closing or recovering that job. refresh builds
 * the rows inside host.load and hands them to the paged list on success. A tap on an interrupted
 * or failed record first runs Recovery.inspect, using a LocalFileOps built from the current volume
 * policy. Its report decides which remove, keep and resume actions the sheet offers. Each of those
 * actions resubmits the job as Work.Journaled under the same journal id, then refreshes.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.view.View
import com.dorlarex.files.core.JobRecord
import com.dorlarex.files.core.JobState
import com.dorlarex.files.core.LocalFileOps
import com.dorlarex.files.core.Recovery
import com.dorlarex.files.core.RecoveryReport
import com.dorlarex.files.data.Volumes
import com.dorlarex.files.engine.Jobs
import com.dorlarex.files.engine.Live
import com.dorlarex.files.engine.Work

/**
 * Jobs and the recovery flow. A running job shows live progress and can be cancelled.
 * A job the journal reports interrupted opens a sheet where the user chooses to keep,
 * remove or resume what it left.
 */
class JobPage(host: FilesActivity) : FilesActivity.Page(host) {

    private val ctx = host
    private val list = PagedListView<Row>(host, Design.rowPx(host, 72f)) { bind(it) }

    override val title = "Jobs"
    override val view: View = list

    private class Row(
        val title: String,
        val sub: String,
        val bold: Boolean,
        val live: Live?,
        val job: JobRecord?,
    )

    init { list.empty = Design.para(host, "No jobs", 18f, 500) }

    override fun onResume() = refresh()

    override fun onJobsChanged() {
        // While a sheet is open no refresh happens here; the sheet's actions call refresh
        // themselves once they have run.
        if (!host.sheets.isOpen) refresh()
    }

    override fun pageKey(dir: Int) { if (dir > 0) list.next() else list.prev() }

    override fun actions(): List<View> {
        // The journal is read on every call, so the "Clear finished" pill appears only while some
        // live job is finished or some journal record is DONE.
        val hasDone = Jobs.live.any { it.finished } ||
            (host.app.journal.open().any { it.state == JobState.DONE })
        if (!hasDone) return emptyList()
        return listOf(Design.pill(ctx, "Clear finished", false) { clear() })
    }

    private fun refresh() = host.load({
        val fromJournal = host.app.journal.open()
        val rows = arrayListOf<Row>()
        // Live work first, newest on top. Finished work that has a journal entry
        // is shown through the journal instead.
        val held = HashSet<Long>()
        for (lv in Jobs.live.reversed()) {
            if (lv.journalId != null && lv.finished) continue
            lv.journalId?.let { held.add(it) }
            // An unfinished job that is not Jobs.running() is queued, so it reads "Waiting";
            // otherwise it shows its current progress line.
            rows.add(Row(lv.title, if (!lv.finished && Jobs.running() != lv) "Waiting" else lv.line,
                lv.failed, lv, null))
        }
        for (j in fromJournal) {
            if (j.id in held) continue
            // FAILED records are bold like interrupted ones, and a tap on them also goes through
            // Recovery, because open handles only DONE records directly.
            val interrupted = j.state == JobState.INTERRUPTED || j.state == JobState.FAILED
            rows.add(Row(j.title, words(j), interrupted, null, j))
        }
        rows
    }) { out ->
        out.onSuccess {
            list.setItems(it)
            host.chrome()
        }
    }

    private fun words(j: JobRecord): String = when (j.state) {
        JobState.INTERRUPTED -> "Interrupted. Tap to choose what to do"
        JobState.PLANNED -> "Waiting"
        JobState.RUNNING -> "Running"
        else -> j.message ?: j.state.name.lowercase().replaceFirstChar { it.uppercase() }
    }

    private fun bind(r: Row): View =
        Design.row(ctx, r.title, r.sub, Design.Icon.JOB, bold = r.bold) { open(r) }

    private fun open(r: Row) {
        val lv = r.live
        if (lv != null && !lv.finished) {
            confirmSheet(host, "Cancel ${r.title}?",
                "It stops before the next step. What is already done stays.",
                "Cancel job") { Jobs.cancel(lv) }
            return
        }
        if (lv != null) {               // finished; reading it is dismissing it
            Jobs.dismiss(lv)
            refresh()
            return
        }
        // A row with neither live work nor a journal record ignores the tap.
        val j = r.job ?: return
        if (j.state == JobState.DONE) {
            host.app.journal.setJob(j.id, JobState.CLOSED)
            refresh()
            return
        }
        host.load({
            val policy = Volumes.policy(ctx)
            val ops = LocalFileOps(policy, host.app.journal)
            Recovery(policy, ops).inspect(j.id)
        }) { res ->
            res.exceptionOrNull()?.let { host.notice("Can't check this job", host.words(it)) }
            res.onSuccess { recoverySheet(it) }
        }
    }

    private fun recoverySheet(rep: RecoveryReport) {
        val j = rep.job
        val sheet = Sheet(ctx, j.title, scrim = true, onDismiss = { host.closeSheet() })
        val lines = arrayListOf<String>()
        lines.add(words(j))
        if (rep.published > 0) lines.add("${rep.published} done")
        if (rep.partialFiles > 0) lines.add("${rep.partialFiles} partly copied")
        if (rep.sourcesLeft > 0) lines.add("${rep.sourcesLeft} originals not yet removed")
        sheet.body.addView(Design.para(ctx, lines.joinToString("\n"), 17f))
        val actions = arrayListOf<View>()
        // Closes the current sheet before submitting, then refreshes so the resubmitted job shows
        // as live work.
        fun resubmit(mode: Work.Mode) {
            host.closeSheet()
            Jobs.submit(host, Work.Journaled(j.title, j.id, mode))
            refresh()
        }
        if (rep.canRemove) actions.add(Design.pill(ctx, "Remove partial copy", false) {
            host.closeSheet()
            confirmSheet(host, "Remove partial copy?",
                "Copies whose original still exists are removed. Nothing else.",
                "Remove") { resubmit(Work.Mode.REMOVE) }
        })
        if (rep.canKeep) actions.add(Design.pill(ctx,
            if (j.state == JobState.INTERRUPTED) "Keep partial copy" else "Close", false) {
            if (j.state == JobState.INTERRUPTED) resubmit(Work.Mode.KEEP)
            else { host.closeSheet(); host.app.journal.setJob(j.id, JobState.CLOSED); refresh() }
        })
        if (rep.canResume) actions.add(Design.pill(ctx, "Resume", true) {
            resubmit(Work.Mode.RESUME)
        })
        sheet.footer(*actions.toTypedArray())
        host.openSheet(sheet)
    }

    private fun clear() {
        // Finished live jobs are dismissed at once, while DONE journal records are closed inside
        // host.load; refresh runs in the callback whether that load succeeds or fails.
        for (lv in Jobs.live.filter { it.finished }) Jobs.dismiss(lv)
        host.load({
            for (j in host.app.journal.open().filter { it.state == JobState.DONE })
                host.app.journal.setJob(j.id, JobState.CLOSED)
        }) { refresh() }
    }
}
