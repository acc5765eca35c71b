/*
 * Lists every trashed entry across all volumes, newest first, and lets the user restore one entry,
 * delete it forever, or empty the whole trash. onResume loads rows through host.load and stores
 * them in rows, which actions and empty read later. Irreversible deletes go through confirmSheet
 * first. runPlan then builds an OperationPlanner plan for one volume root, starts it with
 * LocalFileOps, submits it to Jobs and shows the job page.
 */
package com.dorlarex.files.ui

import android.view.View
import com.dorlarex.files.core.LocalFileOps
import com.dorlarex.files.core.LocalTrash
import com.dorlarex.files.core.OperationPlanner
import com.dorlarex.files.core.Plan
import com.dorlarex.files.core.Sizes
import com.dorlarex.files.core.SpaceProbe
import com.dorlarex.files.core.TrashEntry
import com.dorlarex.files.data.Access
import com.dorlarex.files.data.Volume
import com.dorlarex.files.data.Volumes
import com.dorlarex.files.engine.Jobs
import com.dorlarex.files.engine.Work
import java.text.DateFormat

class TrashPage(host: FilesActivity) : FilesActivity.Page(host) {
    override val title = "Trash"
    override val view: View get() = list

    private val ctx = host
    private val list = PagedListView<Row>(host, rowPx = Design.rowPx(host)) { bind(it) }
    /**
     * Last list that loaded successfully; it keeps its old value when a load fails, and it drives
     * both the action pill and empty().
     */
    private var rows: List<Row> = emptyList()

    private class Row(val volume: Volume, val entry: TrashEntry)

    init {
        list.empty = Design.para(host, "Trash is empty", sizeSp = 18f, weight = 500)
    }

    override fun onResume() {
        // Without all-files access the work yields an empty list instead of failing, so the page
        // shows its empty message. Each volume's trash is reconciled before it is listed, and rows
        // from all volumes are merged and sorted by entry time, newest first.
        host.load(work = {
            if (!Access.allFiles()) return@load emptyList<Row>()
            Volumes.list(ctx).flatMap { vol ->
                LocalTrash(vol.root.toPath()).also { it.reconcile() }.list().map { Row(vol, it) }
            }.sortedByDescending { it.entry.time }
        }) { r ->
            r.onSuccess { rows = it; list.setItems(it); host.chrome() }
            r.exceptionOrNull()?.let { host.notice("Can't read Trash", host.words(it)) }
        }
    }

    /**
     * A positive direction pages forward; zero or negative pages back.
     */
    override fun pageKey(dir: Int) { if (dir > 0) list.next() else list.prev() }

    override fun actions(): List<View> {
        // No pill when nothing is trashed; otherwise its label carries the total size of all
        // loaded rows.
        if (rows.isEmpty()) return emptyList()
        val bytes = rows.sumOf { it.entry.size }
        return listOf(Design.pill(ctx, "Empty trash (${Sizes.format(bytes)})", filled = true,
            icon = Design.Icon.TRASH) { empty() })
    }

    private fun bind(r: Row): View {
        val e = r.entry
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(e.time)
        // The origin text comes from from(): an original path "Docs/a.txt" on a volume labelled
        // "Card" reads "Card/Docs", "a.txt" reads just "Card", and a null path reads "Place
        // unknown".
        return Design.row(ctx, e.name, "From ${from(e, r.volume)}, ${Sizes.format(e.size)}, $date",
            icon = if (e.isDir) Design.Icon.FOLDER else Design.Icon.FILE) { item(r) }
    }

    /** Where a trashed entry came from, or a placeholder when that is unknown. */
    private fun from(e: TrashEntry, v: Volume): String =
        e.originalPath?.substringBeforeLast('/', "")?.let { "${v.label}/$it".trimEnd('/') }
            ?: "Place unknown"

    private fun item(r: Row) {
        val e = r.entry
        val s = Sheet(ctx, e.name, true) { host.closeSheet() }
        s.body.addView(Design.para(ctx,
            "From ${from(e, r.volume)}\n${Sizes.format(e.size)}", sizeSp = 16f))
        s.footer(
            Design.pill(ctx, "Delete forever", filled = false) {
                // The item sheet is closed before the confirmation opens; nothing is deleted until
                // that confirmation is accepted.
                host.closeSheet()
                confirmSheet(host, "Delete ${e.name} forever?",
                    "${Sizes.format(e.size)}. It can't be restored after this.", "Delete") {
                    runPlan { OperationPlanner(Volumes.policy(ctx), SpaceProbe.REAL)
                        .deleteForever(r.volume.root.toPath(), listOf(e.id)) }
                }
            },
            Design.pill(ctx, "Restore", filled = true, icon = Design.Icon.RESTORE) {
                host.closeSheet(); runPlan { OperationPlanner(Volumes.policy(ctx), SpaceProbe.REAL)
                    .restore(r.volume.root.toPath(), listOf(e.id)) }
            })
        host.openSheet(s)
    }

    private fun empty() {
        val bytes = rows.sumOf { it.entry.size }
        confirmSheet(host, "Empty trash?",
            "${Sizes.items(rows.size)}, ${Sizes.format(bytes)}, deleted forever. It can't be undone.",
            "Empty trash") {
            // deleteForever takes a single volume root, so rows are grouped by volume and each
            // group gets its own plan and job.
            for ((vol, vrows) in rows.groupBy { it.volume }) {
                runPlan { OperationPlanner(Volumes.policy(ctx), SpaceProbe.REAL)
                    .deleteForever(vol.root.toPath(), vrows.map { it.entry.id }) }
            }
        }
    }

    /** Makes the plan, starts it, then submits the job and opens the job page. */
    private fun runPlan(make: () -> Plan) {
        // Making the plan and starting it both run in the work block; the callback receives the id
        // returned by start paired with the plan, whose job title labels the submitted work.
        host.load(work = { val p = make(); LocalFileOps(Volumes.policy(ctx), host.app.journal).start(p) to p }) { r ->
            r.exceptionOrNull()?.let { host.notice("Can't start", host.words(it)) }
            r.onSuccess { (id, plan) ->
                Jobs.submit(host, Work.Journaled(plan.job.title, id))
                // Empty trash starts one job per volume; they share one Jobs page.
                if (host.page() !is JobPage) host.push(JobPage(host))
            }
        }
    }
}
