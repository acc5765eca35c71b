/*
 * Shows the home screen: an unfinished-jobs row when one applies, then storage volumes with
 * shortcut folders or an all-files access prompt, then Recent, Bookmarks, Trash, folders granted
 * through the document picker and an Add folder row. build gathers these as Item values through
 * the host's loader, and onResume passes a successful result to the paged list, whose bind turns
 * each Item into a row view. Job changes and removing a granted folder rerun onResume, so every
 * refresh rebuilds the whole list. The head shows a Cancel pill only while the host has something
 * pending.
 */
package com.dorlarex.files.ui

import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import com.dorlarex.files.core.JobState
import com.dorlarex.files.core.Sizes
import com.dorlarex.files.data.Access
import com.dorlarex.files.data.SafLocation
import com.dorlarex.files.data.Volume
import com.dorlarex.files.data.Volumes
import com.dorlarex.files.engine.Jobs
import java.io.File

/** The locations screen: every place Files can reach, and what Files is
 *  doing. */
class HomePage(host: FilesActivity) : FilesActivity.Page(host) {

    private val ctx = host
    /**
     * Every row gets the fixed height from Design.rowPx, and an Item becomes a view only when the
     * list calls bind.
     */
    private val list = PagedListView<Item>(host, Design.rowPx(host)) { bind(it) }

    override val title = "Files"
    override fun headerButtons(): List<View> = listOf(
        Design.iconButton(ctx, Design.Icon.SETTINGS, "Settings") { settingsSheet(host) { } }
    )
    override val view: View = list

    /** While something is pending, the head offers to cancel it. */
    override fun actions(): List<View> =
        if (host.pending != null) {
            // Cancelling only sets host.pending to null.
            listOf(Design.pill(ctx, "Cancel", false) { host.pending = null })
        } else emptyList()

    override fun onResume() {
        // Rows are built through the host's loader; only a successful result replaces them.
        host.load({ build() }) { r -> r.onSuccess { list.setItems(it, true) } }
    }

    /**
     * Any job change rebuilds all rows, not just the Jobs row, because the Jobs subtitle comes
     * from both the journal and Jobs.running.
     */
    override fun onJobsChanged() { onResume() }

    /**
     * A positive dir moves to the next page, and zero or a negative dir moves to the previous one.
     */
    override fun pageKey(dir: Int) { if (dir > 0) list.next() else list.prev() }

    private class Item(
        val title: String, val sub: String, val icon: Design.Icon,
        val bold: Boolean = false, val right: (() -> View)? = null,
        val onLong: (() -> Unit)? = null,
        val onClick: () -> Unit
    )

    private fun build(): List<Item> {
        val rows = ArrayList<Item>()
        val all = Access.allFiles()

        // Unfinished work comes first.
        val jobs = host.app.journal.open().filter { it.state != JobState.DONE }
        val running = Jobs.running()
        val interrupted = jobs.count { it.state == JobState.INTERRUPTED }
        if (running != null || jobs.isNotEmpty() || Jobs.live.isNotEmpty()) {
            // Interrupted jobs take priority over a running one: with 2 interrupted and one
            // running, the subtitle reads "2 interrupted" and the row is bold. If neither applies,
            // the row appears only because of Jobs.live and reads "Finished".
            val sub = when {
                interrupted > 0 -> if (interrupted == 1) "1 interrupted" else "$interrupted interrupted"
                running != null -> running.title
                else -> "Finished"
            }
            rows += Item("Jobs", sub, Design.Icon.JOB, interrupted > 0) {
                host.push(JobPage(host))
            }
        }

        if (all) {
            val volumes = Volumes.list(ctx)
            for (v in volumes) rows += volumeItem(v)
            // The shortcuts hang off the internal root.
            val primary = volumes.firstOrNull { it.primary }?.root
            if (primary != null) {
                listOf(
                    Environment.DIRECTORY_DOWNLOADS to Design.Icon.DOWNLOAD,
                    "Books" to Design.Icon.BOOK,
                    Environment.DIRECTORY_DOCUMENTS to Design.Icon.DOCUMENT,
                    Environment.DIRECTORY_PICTURES to Design.Icon.PICTURE
                ).forEach { (name, icon) ->
                    val dir = File(primary, name)
                    // A shortcut is listed only if that name is an existing directory under the
                    // primary root.
                    if (dir.isDirectory) {
                        rows += Item(name, "Internal storage", icon) {
                            host.push(FolderPage(host, Loc.Local(dir.path)))
                        }
                    }
                }
            }
        } else {
            // Without all-files access, offer to grant it or to add a folder.
            rows += Item("All files access is off", "Allow it, or add a folder", Design.Icon.INFO,
                onClick = { accessSheet() }, bold = true)
        }

        rows += Item("Recent", "Opened here", Design.Icon.RECENT) {
            host.push(FolderPage(host, Loc.Recent))
        }
        rows += Item("Bookmarks", "Saved folders", Design.Icon.BOOKMARK) {
            host.push(FolderPage(host, Loc.Bookmarks))
        }
        /**
         * Trash is offered only with all-files access, like the volume rows.
         */
        if (all) rows += Item("Trash", "Nothing is removed until you empty it", Design.Icon.TRASH) {
            host.push(TrashPage(host))
        }

        // Folders granted through the document picker; a failure just shows none.
        val safes = try { host.saf.locations() } catch (_: Exception) { emptyList() }
        for (l in safes) rows += safItem(l)

        rows += Item("Add folder", "Selected folders only", Design.Icon.ADD,
            onClick = { host.pickFolder() })
        return rows
    }

    private fun volumeItem(v: Volume): Item {
        val (total, free) = v.space()
        return Item(
            v.label,
            if (total > 0) "${Sizes.format(free)} free of ${Sizes.format(total)}" else "",
            if (v.primary) Design.Icon.STORAGE else Design.Icon.CARD,
            right = { UsageBar(ctx, if (total > 0) 1f - free.toFloat() / total else 0f) },
            onClick = { host.push(FolderPage(host, Loc.Local(v.root.path))) }
        )
    }

    private fun safItem(l: SafLocation): Item = Item(
        l.label, "${l.provider}, selected folder", Design.Icon.LOCATION,
        onLong = {
            confirmSheet(host, "Remove ${l.label}?",
                "Files stops seeing this folder. Nothing in it is deleted.", "Remove") {
                // Rebuilding right after the removal drops this folder's row from the list.
                host.saf.remove(l.tree); onResume()
            }
        },
        onClick = {
            host.push(FolderPage(host, Loc.Saf(l.tree.toString(), listOf(
                DocumentsContract.getTreeDocumentId(l.tree) to l.label), l.provider)))
        }
    )

    private fun bind(i: Item): View =
        Design.row(ctx, i.title, i.sub, i.icon, i.right?.invoke(), i.bold,
            onLongClick = i.onLong, onClick = i.onClick)

    private fun accessSheet() {
        // Dismissing the sheet just closes it. Each footer button closes the sheet first, then
        // either opens the folder picker or starts the access grant screen.
        val sheet = Sheet(ctx, "All files access", true) { host.closeSheet() }
        sheet.body.addView(Design.para(ctx,
            "Files needs All files access to show and manage your storage. Without it, add single folders instead.",
            17f))
        sheet.footer(
            Design.pill(ctx, "Add folder", false) { host.closeSheet(); host.pickFolder() },
            Design.pill(ctx, "Allow", true) { host.closeSheet(); host.startActivity(Access.grantIntent(ctx)) }
        )
        host.openSheet(sheet)
    }
}
