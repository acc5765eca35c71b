/*
 * Turns choices made on folder pages into file operations and the sheets that offer them. Work
 * between local folders is planned with OperationPlanner, started by LocalFileOps against the app
 * journal, then handed to Jobs as Journaled work, and JobPage is pushed. Copies from non-local
 * sources, and SAF moves, copies and deletes, are closures run as Work.Task. Each closure checks a
 * CancelToken before every item and returns a one-line summary. host.pending acts as the
 * clipboard: the sheets set it, and paste clears it once work is chosen.
 */
package com.dorlarex.files.ui

import android.net.Uri
import com.dorlarex.files.core.Action
import com.dorlarex.files.core.CancelToken
import com.dorlarex.files.core.CancelledException
import com.dorlarex.files.core.Clash
import com.dorlarex.files.core.ConflictPolicy
import com.dorlarex.files.core.FilesException
import com.dorlarex.files.core.LocalFileOps
import com.dorlarex.files.core.LocalTreeBackend
import com.dorlarex.files.core.OperationPlanner
import com.dorlarex.files.core.Plan
import com.dorlarex.files.core.Sizes
import com.dorlarex.files.core.SpaceProbe
import com.dorlarex.files.core.TreeBackend
import com.dorlarex.files.core.TreeCopy
import com.dorlarex.files.data.Entry
import com.dorlarex.files.data.Mime
import com.dorlarex.files.data.Ref
import com.dorlarex.files.data.Volumes
import com.dorlarex.files.engine.Jobs
import com.dorlarex.files.engine.Work
import com.dorlarex.files.ui.Design.Icon
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/**
 * File operations and their sheets.
 *
 * Local work goes through the planner and runs as a journaled job. SAF destinations run as a task here.
 */
object Actions {

    /**
     * A new planner is built on every call from the host's volume policy and the real space probe,
     * so nothing is held between operations.
     */
    private fun planner(host: FilesActivity): OperationPlanner =
        OperationPlanner(Volumes.policy(host), SpaceProbe.REAL)

    /**
     * Casts every ref to Ref.Local, so callers must already have rejected other refs; paste, trash
     * and compress each check this before calling it.
     */
    private fun paths(items: List<Entry>): List<Path> =
        items.map { Paths.get((it.ref as Ref.Local).path) }

    // ---- heavy plans -----------------------------------------------------------------------------------------------------

    private fun runPlan(host: FilesActivity, make: () -> Plan) =
        host.load(work = {
            val plan = make()
            LocalFileOps(Volumes.policy(host), journal(host)).start(plan) to plan
        }, done = { result ->
            result.onFailure { host.notice("Can't start", host.words(it)) }
            result.onSuccess { (id, plan) ->
                Jobs.submit(host, Work.Journaled(plan.job.title, id))
                // The job page is pushed right after submission so the user lands on the running
                // job.
                host.push(JobPage(host))
                // plan.skipped holds what the planner left out; the notice appears on top of the
                // job page, after the job has started.
                if (plan.skipped.isNotEmpty()) {
                    host.notice("Some items left out", "${Sizes.items(plan.skipped.size)} not included: links are not followed, and names already here were skipped if you chose Skip.")
                }
            }
        })

    // ---- paste and clash handling ---------------------------------------------------------------------------------------

    fun paste(host: FilesActivity, page: FolderPage) {
        // With nothing copied or cut there is nothing to paste, and the call does nothing.
        val pending = host.pending ?: return
        if (!page.canPaste()) return
        // Locations other than Local and Saf fall to the empty branch, and pending is kept.
        when (val dest = page.loc) {
            is Loc.Local -> {
                val dir = Paths.get(dest.path)
                // One non-local item is enough to send the whole batch through copyTask, with
                // LocalTreeBackend writing into dir's path string.
                if (pending.items.any { it.ref !is Ref.Local }) {
                    // Items from outside local storage are copied one by one as a task, not journaled.
                    host.pending = null
                    copyTask(host, pending.items, "Copy ${what(pending.items)} to ${page.name()}",
                        LocalTreeBackend(Volumes.policy(host)), dir.toString())
                    return
                }
                // Safe here because the branch above returned if any item was not local.
                val sources = paths(pending.items)
                // The clash check returns the clashing names; pending stays set while the user is
                // asked, so closing the sheet keeps the clipboard.
                host.load({ planner(host).clashes(sources, dir) }, { result ->
                    result.onFailure { host.notice("Can't paste here", host.words(it)) }
                    result.onSuccess { clashes ->
                        if (clashes.isEmpty()) {
                            // pending is cleared only once a plan is about to run.
                            host.pending = null
                            // No clashes were found, so KEEP_BOTH has nothing to rename;
                            // pending.move decides copy or move.
                            runPlan(host) { planner(host).copy(sources, dir, Clash.KEEP_BOTH, pending.move) }
                        } else {
                            clashSheet(host, pending, sources, dir, clashes)
                        }
                    }
                })
            }
            is Loc.Saf -> {
                // For SAF destinations pending is cleared before any work is chosen.
                host.pending = null
                val treeUri = Uri.parse(dest.tree)
                if (pending.move) {
                    // A SAF move needs the source parent document, which exists only when the
                    // items were taken from a SAF location.
                    val fromDoc = (pending.from as? Loc.Saf)?.doc
                    if (fromDoc != null) {
                        // Items are moved one at a time; a cancel stops before the next item, and
                        // items already moved stay moved.
                        submitTask(host, "Move ${what(pending.items)} to ${page.name()}") { cancel, _ ->
                            var n = 0
                            for (item in pending.items) {
                                if (cancel.cancelled) throw CancelledException()
                                host.saf.move(treeUri, (item.ref as Ref.Saf).doc, fromDoc, dest.doc)
                                n++
                            }
                            "Moved ${Sizes.items(n)}"
                        }
                        return
                    }
                } else {
                    copyTask(host, pending.items, "Copy ${what(pending.items)} to ${page.name()}",
                        host.saf.backend(treeUri, page.folderFlags), dest.doc)
                }
            }
            else -> {}
        }
    }

    /**
     * One item gives its own name; three items give Sizes.items(3).
     */
    private fun what(items: List<Entry>) =
        if (items.size == 1) items[0].name else Sizes.items(items.size)

    /**
     * The listing shows at most four names. With 6 clashes it shows four lines and then "and 2
     * more".
     */
    private fun clashSheet(host: FilesActivity, pending: FilesActivity.Pending, sources: List<Path>, destDir: Path, names: List<String>) {
        val sheet = Sheet(host, "Already here", scrim = true) { host.closeSheet() }
        val listing = names.take(4).joinToString("\n") +
            if (names.size > 4) "\nand ${names.size - 4} more" else ""
        sheet.body.addView(Design.para(host, (
            if (names.size == 1) "This name is already in this folder:" else "${names.size} names are already in this folder:")
            + "\n$listing", sizeSp = 17f))

        // Closes the sheet and clears pending before running the plan with the chosen clash
        // policy.
        fun choose(clash: Clash) {
            host.closeSheet(); host.pending = null
            runPlan(host) { planner(host).copy(sources, destDir, clash, pending.move) }
        }
        // Replace is offered only for a single source that is not a directory and whose clashing
        // target is not a directory either, both checked without following links. names[0] is the
        // target name, which holds because one source gives at most one clash.
        val canReplace = sources.size == 1 && !Files.isDirectory(sources[0], LinkOption.NOFOLLOW_LINKS) &&
            !Files.isDirectory(destDir.resolve(names[0]), LinkOption.NOFOLLOW_LINKS) &&
            ConflictPolicy.canReplace(1, false, false)
        sheet.footer(
            Design.pill(host, "Skip", filled = false, labelSp = 15f, onClick = { choose(Clash.SKIP) }),
            Design.pill(host, "Replace", filled = false, enabled = canReplace, labelSp = 15f, onClick = {
                host.closeSheet()
                confirmSheet(host, "Replace ${names[0]}?", "The old file goes to Trash first, so you can restore it.", "Replace") {
                    host.pending = null
                    // Replace runs only after the confirm sheet is accepted, so pending survives
                    // if the user backs out.
                    runPlan(host) { planner(host).copy(sources, destDir, Clash.REPLACE, pending.move) }
                }
            }),
            Design.pill(host, "Keep both", filled = true, labelSp = 15f, onClick = { choose(Clash.KEEP_BOTH) }),
        )
        host.openSheet(sheet)
    }

    // ---- tasks and journaling ---------------------------------------------------------------------------------------------

    private fun submitTask(host: FilesActivity, title: String, body: (CancelToken, (String) -> Unit) -> String) {
        // The body gets a cancel token and a progress-line callback; the string it returns becomes
        // the job's result.
        Jobs.submit(host, Work.Task(title, body))
        host.push(JobPage(host))
    }

    private fun journal(host: FilesActivity) = host.app.journal

    /**
     * Recursive copy of [items] into [parent] on [backend], run as a task; each file copy is verified where possible.
     */
    private fun copyTask(host: FilesActivity, items: List<Entry>, title: String, backend: TreeBackend, parent: String) {
        // copied counts files only; unverified counts files whose copy report says they could not
        // be read back.
        submitTask(host, title) { cancel, line ->
            var copied = 0
            var unverified = 0
            // Walks the tree depth first, writing each entry under the backend id given as into.
            fun copyEntry(entry: Entry, into: String) {
                // Cancel is checked at every entry, folders included, so a deep tree stops
                // promptly.
                if (cancel.cancelled) throw CancelledException()
                if (entry.isLink) return // Links are not followed.
                if (entry.isDir) {
                    // The folder name is passed through keepBothName with an exists test on the
                    // backend, so an existing folder gets a new name instead of being merged.
                    // Children go into the id that createFolder returns.
                    val name = ConflictPolicy.keepBothName(entry.name, true) { backend.exists(into, it) }
                    val made = backend.createFolder(into, name)
                    for (child in childrenOf(host, entry)) copyEntry(child, made)
                } else {
                    // The count shown is the number of files finished before this one.
                    line("${Sizes.items(copied)} copied, now ${entry.name}")
                    // The source is passed as a function, so TreeCopy.copyIn opens the stream
                    // itself.
                    val source = { openEntry(host, entry) }
                    val mime = Mime.of(entry.name, entry.mime)
                    // Five files copied with two unverified end as "Copied " plus Sizes.items(5),
                    // followed by "; 2 not checked …".
                    val report = TreeCopy.copyIn(source, backend, into, entry.name, mime, cancel)
                    copied++
                    if (!report.verified) unverified++
                }
            }
            for (item in items) copyEntry(item, parent)
            "Copied ${Sizes.items(copied)}" + if (unverified > 0) "; $unverified not checked (this place can't be read back)" else ""
        }
    }

    /**
     * Local files go through the volume policy check first and are opened with NOFOLLOW_LINKS, so
     * a symbolic link as the final path element is refused. Zip entries throw and must be
     * extracted first.
     */
    fun openEntry(activity: FilesActivity, entry: Entry): InputStream = when (val ref = entry.ref) {
        is Ref.Local -> {
            val file = Volumes.policy(activity).check(Paths.get(ref.path))
            Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
        }
        is Ref.Saf -> activity.saf.open(Uri.parse(ref.tree), ref.doc)
        is Ref.InZip -> throw FilesException("Extract first")
    }

    /**
     * Hidden children are always listed, so copies include them. Local listing does not follow
     * links, and a folder inside a zip yields no children.
     */
    private fun childrenOf(activity: FilesActivity, entry: Entry): List<Entry> = when (val ref = entry.ref) {
        is Ref.Local -> activity.local().list(Paths.get(ref.path), showHidden = true, following = false)
        is Ref.Saf -> activity.saf.list(Uri.parse(ref.tree), ref.doc, showHidden = true)
        is Ref.InZip -> emptyList()
    }

    // ---- changes -----------------------------------------------------------------------------------------------------------

    fun trash(host: FilesActivity, page: FolderPage, items: List<Entry>) {
        // A single non-local item makes the whole request do nothing; trash exists only for local
        // storage.
        if (items.isEmpty() || items.any { it.ref !is Ref.Local }) return
        page.endSelect()
        runPlan(host) { planner(host).trash(paths(items)) }
    }

    fun deletePermanently(host: FilesActivity, page: FolderPage, items: List<Entry>) {
        if (items.isEmpty()) return
        // Selection ends only after the user confirms, so cancelling keeps the selection.
        confirmSheet(host, "Delete ${what(items)} permanently?", "This place has no Trash. It can't be undone.", "Delete") {
            page.endSelect()
            submitTask(host, "Delete ${what(items)}") { cancel, _ ->
                var n = 0
                for (item in items) {
                    if (cancel.cancelled) throw CancelledException()
                    // Every item is cast to Ref.Saf; item.ref.doc then relies on the smart cast.
                    host.saf.delete(Uri.parse((item.ref as Ref.Saf).tree), item.ref.doc)
                    n++
                }
                "Deleted ${Sizes.items(n)}"
            }
        }
    }

    /**
     * On failure sheet.fail keeps the name sheet open; on success the page reloads to show the new
     * folder.
     */
    fun newFolder(host: FilesActivity, page: FolderPage) {
        host.openSheet(NameSheet(host, "New folder", initial = "New folder", confirm = "Create", selectBase = false) { name, sheet ->
            host.load(work = {
                when (val dest = page.loc) {
                    is Loc.Local -> host.local().newFolder(Paths.get(dest.path), name).toString()
                    is Loc.Saf -> host.saf.newFolder(Uri.parse(dest.tree), dest.doc, name).toString()
                    else -> throw FilesException("Not here")
                }
            }, done = { result ->
                result.onFailure { sheet.fail(host.words(it)) }
                result.onSuccess { host.closeSheet(); page.reload() }
            })
        })
    }

    fun rename(host: FilesActivity, page: FolderPage, e: Entry) {
        host.openSheet(NameSheet(host, "Rename", initial = e.name, confirm = "Rename", selectBase = !e.isDir) { name, sheet ->
            if (name == e.name) { host.closeSheet(); return@NameSheet }
            host.load(work = {
                when (val ref = e.ref) {
                    is Ref.Local -> host.local().rename(Paths.get(ref.path), name).toString()
                    is Ref.Saf -> host.saf.rename(Uri.parse(ref.tree), ref.doc, name).toString()
                    else -> throw FilesException("Not here")
                }
            }, done = { result ->
                result.onFailure { sheet.fail(host.words(it)) }
                result.onSuccess { host.closeSheet(); page.reload() }
            })
        })
    }

    fun compress(host: FilesActivity, page: FolderPage, items: List<Entry>) {
        if (items.isEmpty() || items.any { it.ref !is Ref.Local }) return
        // One item suggests the first part of ConflictPolicy.split on its name; several items
        // suggest "Archive". ".zip" is then appended.
        val suggestion = if (items.size == 1) ConflictPolicy.split(items[0].name, items[0].isDir).first else "Archive"
        host.openSheet(NameSheet(host, "Compress", initial = "$suggestion.zip", confirm = "Compress") { name, sheet ->
            if (name.isEmpty()) { sheet.fail("Name is empty"); return@NameSheet }
            host.closeSheet()
            page.endSelect()
            // The archive is written into the parent folder of the first item.
            runPlan(host) { planner(host).compress(paths(items), Paths.get((items[0].ref as Ref.Local).path).parent, name) }
        })
    }

    /** Extracts [zip] into the folder that holds it. */
    fun extract(host: FilesActivity, page: FolderPage, zip: Path) {
        // The output folder is the zip's own parent.
        runPlan(host) { planner(host).extract(zip, zip.parent) }
    }

    // ---- sheets -------------------------------------------------------------------------------------------------------------

    fun itemSheet(host: FilesActivity, page: FolderPage, e: Entry) {
        // Permissions are computed once when the sheet opens; each button's enabled state comes
        // from this set.
        val allowed = page.allowed(listOf(e))
        val sheet = Sheet(host, e.name, scrim = true) { host.closeSheet() }
        val grid = ActionGrid(host)
        val local = e.ref is Ref.Local

        if (e.isDir) {
            grid.add("Open", Icon.FOLDER) { host.push(FolderPage(host, page.childLoc(e))) }
        } else {
            grid.add("Open", Icon.OPEN, enabled = allowed.contains(Action.OPEN)) { Opener.open(host, e) }
        }
        if (!e.isDir) grid.add("Open with", Icon.OPEN, enabled = allowed.contains(Action.OPEN_WITH) && e.ref !is Ref.InZip) {
            Opener.view(host, e, chooser = true)
        }
        if (!e.isDir) grid.add("Share", Icon.SHARE, enabled = allowed.contains(Action.SHARE) && e.ref !is Ref.InZip) {
            Opener.share(host, listOf(e))
        }
        grid.add("Rename", Icon.RENAME, enabled = allowed.contains(Action.RENAME)) { rename(host, page, e) }
        grid.add("Copy", Icon.COPY, enabled = allowed.contains(Action.COPY)) {
            // Copy and Move only set the clipboard with the current location; paste does the work
            // later.
            host.pending = FilesActivity.Pending(false, listOf(e), page.loc)
        }
        grid.add("Move", Icon.MOVE, enabled = allowed.contains(Action.MOVE)) {
            host.pending = FilesActivity.Pending(true, listOf(e), page.loc)
        }
        // A local zip gets "Extract here" in place of Compress.
        if (local && Mime.isZip(e.name)) {
            grid.add("Extract here", Icon.ARCHIVE) { extract(host, page, Paths.get((e.ref as Ref.Local).path)) }
        } else {
            grid.add("Compress", Icon.ARCHIVE, enabled = local && allowed.contains(Action.COMPRESS)) { compress(host, page, listOf(e)) }
        }
        // The bookmark state is read when the sheet opens; the button toggles it and reloads the
        // page.
        if (e.isDir && e.ref !is Ref.InZip) {
            val bookmarked = host.app.db.isBookmarked(e.ref.key)
            grid.add(if (bookmarked) "Remove bookmark" else "Bookmark", Icon.BOOKMARK) {
                host.app.db.setBookmark(e.ref.key, e.name, !bookmarked); page.reload()
            }
        }
        // This button appears only on the Recent location.
        if (page.loc == Loc.Recent) grid.add("Remove from Recent", Icon.CLOSE) {
            host.app.db.removeRecent(e.ref.key); page.reload()
        }
        grid.add("Properties", Icon.INFO) { host.openSheet(PropertiesSheet(host, e)) }
        // SAF items get permanent delete and local items get Trash; zip entries get neither.
        if (e.ref is Ref.Saf) {
            grid.add("Delete permanently", Icon.TRASH, enabled = allowed.contains(Action.DELETE_PERMANENT)) {
                deletePermanently(host, page, listOf(e))
            }
        } else if (local) {
            grid.add("Move to Trash", Icon.TRASH, enabled = allowed.contains(Action.TRASH)) {
                trash(host, page, listOf(e))
            }
        }
        sheet.body.addView(grid)
        host.openSheet(sheet)
    }

    fun selectionSheet(host: FilesActivity, page: FolderPage, items: List<Entry>) {
        val allowed = page.allowed(items)
        val single = items.singleOrNull()
        val sheet = Sheet(host, single?.name ?: Sizes.items(items.size), scrim = true) { host.closeSheet() }
        val grid = ActionGrid(host)
        // Share is disabled as soon as any selected item is a folder.
        grid.add("Share", Icon.SHARE, enabled = allowed.contains(Action.SHARE) && items.none { it.isDir }) {
            page.endSelect(); Opener.share(host, items)
        }
        grid.add("Compress", Icon.ARCHIVE, enabled = allowed.contains(Action.COMPRESS) && items.all { it.ref is Ref.Local }) {
            compress(host, page, items)
        }
        // Rename, Open with and Properties need exactly one selected item; single!! is safe
        // because the buttons are disabled otherwise.
        grid.add("Rename", Icon.RENAME, enabled = single != null && allowed.contains(Action.RENAME)) {
            page.endSelect(); rename(host, page, single!!)
        }
        grid.add("Open with", Icon.OPEN, enabled = single != null && !single.isDir && allowed.contains(Action.OPEN_WITH)) {
            Opener.view(host, single!!, chooser = true)
        }
        grid.add("Properties", Icon.INFO, enabled = single != null) { host.openSheet(PropertiesSheet(host, single!!)) }
        // Permanent delete is offered when any selected item is on SAF.
        if (items.any { it.ref is Ref.Saf }) {
            grid.add("Delete permanently", Icon.TRASH, enabled = allowed.contains(Action.DELETE_PERMANENT)) {
                deletePermanently(host, page, items)
            }
        }
        sheet.body.addView(grid)
        host.openSheet(sheet)
    }

    /** Sheet for the current folder: new folder, bookmark and settings. */
    fun folderSheet(host: FilesActivity, page: FolderPage) {
        val sheet = Sheet(host, page.name(), scrim = true) { host.closeSheet() }
        val grid = ActionGrid(host)
        grid.add("New folder", Icon.NEW_FOLDER, enabled = page.canCreate()) { newFolder(host, page) }
        // Only Local and Saf locations map to a bookmark key; other locations get no bookmark
        // button.
        val bookmarkKey: String? = when (val loc = page.loc) {
            is Loc.Local -> Ref.Local(loc.path).key
            is Loc.Saf -> Ref.Saf(loc.tree, loc.doc).key
            else -> null
        }
        if (bookmarkKey != null) {
            val bookmarked = host.app.db.isBookmarked(bookmarkKey)
            grid.add(if (bookmarked) "Remove bookmark" else "Bookmark", Icon.BOOKMARK) {
                host.app.db.setBookmark(bookmarkKey, page.name(), !bookmarked)
            }
        }
        // The page reloads after the settings sheet finishes.
        grid.add("Settings", Icon.SETTINGS) { settingsSheet(host) { page.reload() } }
        sheet.body.addView(grid)
        host.openSheet(sheet)
    }

    /** Asks for part of a name and opens a search of this folder. */
    fun searchSheet(host: FilesActivity, page: FolderPage) {
        host.openSheet(NameSheet(host, "Search ${page.name()}", initial = "", confirm = "Search", selectBase = false, search = true) { query, sheet ->
            if (query.isBlank()) { sheet.fail("Type part of a name"); return@NameSheet }
            host.closeSheet()
            // The search page wraps the current location together with the query.
            host.push(FolderPage(host, Loc.Search(page.loc, query)))
        })
    }
}
