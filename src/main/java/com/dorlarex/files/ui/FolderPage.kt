/*
 * Shows the contents of one location (a local folder, a document-tree folder, a path inside a zip,
 * recents, bookmarks or a search) as a paged list of rows. reload cancels any earlier load's token
 * and passes load to host.load, and the callback stores the Result in all. apply then filters and
 * sorts all into shown and hands it to the list, which builds each row through bind. Selection is
 * kept as reference keys, so it survives reloads. startPending stores a copy or move in
 * host.pending, which canPaste and actions read on the destination page. A separate background
 * batch fills a thumbnail cache for local images and re-renders the rows when it is done.
 */
package com.dorlarex.files.ui

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.DocumentsContract
import android.text.format.DateUtils
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.dorlarex.files.core.Action
import com.dorlarex.files.core.ActionPolicy
import com.dorlarex.files.core.CancelToken
import com.dorlarex.files.core.FilesException
import com.dorlarex.files.core.SafeZipReader
import com.dorlarex.files.core.Sizes
import com.dorlarex.files.core.ZipTree
import com.dorlarex.files.data.Access
import com.dorlarex.files.data.Entry
import com.dorlarex.files.data.Kind
import com.dorlarex.files.data.Mime
import com.dorlarex.files.data.Ref
import com.dorlarex.files.data.Volumes

import java.io.File
import java.nio.file.Paths
import java.text.DateFormat
import java.util.Comparator

/** Lists a folder, zip, search result, recents or bookmarks, with breadcrumbs, sorting, filtering
 *  and selection. */
class FolderPage(host: FilesActivity, val loc: Loc) : FilesActivity.Page(host) {
    /**
     * Assigned in init, once the view tree below has been built.
     */
    override val view: View
    /**
     * While selecting, shows the count, for example "3 selected". While a copy or move is pending,
     * shows its direction. Otherwise shows name().
     */
    override val title: String get() = when {
        selecting -> if (selected.isEmpty()) "Select" else "${selected.size} selected"
        else -> host.pending?.let { if (it.move) "Move to" else "Copy to" } ?: name()
    }

    private val ctx: FilesActivity = host

    /**
     * For a local path that equals a volume root, uses the volume label. Otherwise uses the last
     * path segment, and a path with no file name such as "/" falls back to "Storage". Zip
     * locations use the archive's file name at the root, otherwise the last inner segment, so
     * "a/b/c" gives "c".
     */
    fun name(): String = when (loc) {
        is Loc.Local -> Paths.get(loc.path).let { p ->
            Volumes.list(ctx).firstOrNull { it.root.toPath() == p }?.label
                ?: p.fileName?.toString() ?: "Storage"
        }
        is Loc.Saf -> loc.trail.last().second
        is Loc.Zip -> if (loc.inner.isEmpty()) File(loc.zip).name else loc.inner.substringAfterLast('/')
        Loc.Recent -> "Recent"
        Loc.Bookmarks -> "Bookmarks"
        is Loc.Search -> "Search: " + loc.query
    }

    // --- view tree ---
    private val root = Design.vertical(host)
    /**
     * A 48dp strip followed by a hairline. buildCrumbs fills it, and init hides it for locations
     * that have no path.
     */
    private val crumbs = Design.horizontal(host).also {
        it.setPadding(Design.dp(host, 12f), 0, Design.dp(host, 12f), 0)
        root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Design.dp(host, 48f)))
        root.addView(Design.hairline(host))
    }
    /**
     * Hidden until reload shows "Opening" or "Searching" on the first load. It stays visible to
     * show the error text when a load fails.
     */
    private val status = Design.para(host, "", 15f).also {
        it.visibility = View.GONE; root.addView(it, Design.matchWrap())
    }
    /**
     * Rows have a fixed pixel height and are built by bind. Weight 1 gives the list the remaining
     * height, and each page change asks for thumbnails for the rows now in view.
     */
    private val list = PagedListView<Entry>(host, Design.rowPx(host)) { bind(it) }
        .also { root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); it.onPage = { loadThumbs() } }

    // --- data ---
    private var all: List<Entry> = emptyList()
    /**
     * all is the full result of the last load. shown is all after filtering and sorting, and it is
     * what the list, selection() and select-all use.
     */
    private var shown: List<Entry> = emptyList()
    /**
     * DocumentsContract flags of the current document-tree folder. load leaves it 0 for every
     * other location, and canCreate and allowed read it.
     */
    var folderFlags = 0; private set
    private var error: String? = null
    /**
     * Set only when a local load failed while all-files access is off, so emptyView can offer the
     * grant.
     */
    private var accessOff = false
    private var loaded = false
    private var filter = FILTER_ALL
    private var selecting = false
    /**
     * Holds reference keys rather than entries, so a reload can keep selections whose items are
     * still listed.
     */
    private val selected = LinkedHashSet<String>()
    /**
     * Token of the load in progress. A new reload cancels it, and so does leaving the page.
     */
    private var search: CancelToken? = null
    private val thumbs = HashMap<String, Bitmap>()
    /**
     * Allows only one thumbnail batch at a time.
     */
    private var thumbsLoading = false
    private val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    /**
     * The first resume starts at the first page, and later resumes keep the current page.
     */
    override fun onResume() = reload(keepPage = loaded)
    override fun onLeave() { search?.cancel() }

    fun reload(keepPage: Boolean = true) {
        if (!loaded) {
            status.text = if (loc is Loc.Search) "Searching" else "Opening"
            status.visibility = View.VISIBLE
        }
        // Read before the load starts, so the whole load uses the hidden-files setting as it was
        // when reload was called.
        val snapshot = host.app.settings.showHidden
        val token = CancelToken()
        search?.cancel(); search = token
        host.load({ load(snapshot, token) }) { r ->
            loaded = true
            // Success replaces the flags and clears any earlier error. Failure empties the list
            // and keeps a readable message from host.words, while folderFlags keeps its earlier
            // value.
            r.onSuccess { (items, flags) -> all = items; folderFlags = flags; error = null; accessOff = false }
                .onFailure {
                    all = emptyList(); error = host.words(it)
                    accessOff = loc is Loc.Local && !Access.allFiles()
                }
            // Drop selections whose items are no longer listed.
            selected.retainAll(all.map { it.ref.key }.toSet())
            apply(keepPage)
        }
    }

    /**
     * Returns the entries and the folder flags. Only the document-tree branch reports real flags,
     * taken from stat on the folder itself. Any exception thrown here reaches the failure branch
     * in reload.
     */
    private fun load(hidden: Boolean, token: CancelToken): Pair<List<Entry>, Int> = when (loc) {
        is Loc.Local -> {
            // Throwing here, rather than returning an empty list, makes reload set error and
            // accessOff.
            if (!Access.allFiles()) throw FilesException("All files access is off")
            host.local().list(Paths.get(loc.path), hidden) to 0
        }
        is Loc.Saf -> host.saf.list(Uri.parse(loc.tree), loc.doc, hidden) to
            (host.saf.stat(Uri.parse(loc.tree), loc.doc)?.flags ?: 0)
        is Loc.Zip -> {
            // use closes the reader once the children are mapped. ZipTree turns the flat entry
            // list into folders, and list(inner) gives the children of inner, where "" is the
            // archive root.
            SafeZipReader(Paths.get(loc.zip)).use { z ->
                ZipTree(z.entries).list(loc.inner).map { node ->
                    val ref = Ref.InZip(loc.zip, node.path)
                    // Folders inside the zip get the "inode/directory" type. Files get their type
                    // from the name.
                    Entry(ref, node.name, node.isDir, node.size, node.modified,
                        if (node.isDir) "inode/directory" else Mime.of(node.name))
                }
            } to 0
        }
        // Stored references that no longer resolve are dropped by mapNotNull. A stale recent or
        // bookmark therefore just disappears from the list.
        Loc.Recent -> host.app.db.recents().mapNotNull { resolve(it.ref) } to 0
        Loc.Bookmarks -> host.app.db.bookmarks().mapNotNull { resolve(it.ref) } to 0
        is Loc.Search -> when (val base = loc.base) {
            is Loc.Local -> host.local().search(Paths.get(base.path), loc.query, hidden, token) to 0
            is Loc.Saf -> safSearch(base, loc.query, hidden, token) to 0
            else -> emptyList<Entry>() to 0
        }
    }

    /** Turns a stored reference back into an entry, or null when it cannot be read. */
    private fun resolve(key: String): Entry? = when (val r = Ref.parse(key)) {
        is Ref.Local -> if (!Access.allFiles()) null
            else runCatching { host.local().entry(Paths.get(r.path)) }.getOrNull()
        is Ref.Saf -> runCatching {
            // Asks for stat only when the tree permission is still granted. runCatching turns any
            // failure into null, and zip references and keys that cannot be parsed also give null.
            if (host.saf.granted(Uri.parse(r.tree))) host.saf.stat(Uri.parse(r.tree), r.doc) else null
        }.getOrNull()
        is Ref.InZip, null -> null
    }

    // Walks the tree depth-first, bounded by results, visited items and depth, and stops when cancelled.
    private fun safSearch(b: Loc.Saf, query: String, hidden: Boolean, token: CancelToken): List<Entry> {
        // The match is a case-insensitive substring test on the trimmed query, so " Foo " matches
        // "myfoo.txt".
        val q = query.trim().lowercase()
        val out = mutableListOf<Entry>()
        var seen = 0
        fun walk(tree: Uri, doc: String, depth: Int) {
            // The limits are checked only when a folder is entered. Once a folder's listing starts
            // it is scanned in full, so the result and seen counts can pass 500 and 5000 within
            // that folder.
            if (token.cancelled || out.size >= 500 || seen > 5000 || depth > 12) return
            for (e in host.saf.list(tree, doc, hidden)) {
                seen++
                if (q in e.name.lowercase()) out += e
                // The cast relies on every child in a document-tree listing carrying a Ref.Saf.
                if (e.isDir) walk(tree, (e.ref as Ref.Saf).doc, depth + 1)
            }
        }
        walk(Uri.parse(b.tree), b.doc, 0)
        return out
    }

    /**
     * Filters all by the current filter, sorts the result, then updates the status line, the empty
     * view, the list, the header and the thumbnails.
     */
    private fun apply(keepPage: Boolean) {
        val s = host.app.settings
        val filtered = all.filter { e ->
            when (filter) {
                FILTER_DIRS -> e.isDir
                FILTER_BOOKS -> e.kind == Kind.BOOK
                FILTER_IMAGES -> e.kind == Kind.IMAGE
                FILTER_DOCS -> e.kind == Kind.TEXT || e.kind == Kind.DOCUMENT
                // Other means any non-folder whose kind is audio, archive or other.
                FILTER_OTHER -> !e.isDir && e.kind in setOf(Kind.AUDIO, Kind.ARCHIVE, Kind.OTHER)
                else -> true
            }
        }
        // Natural.compare on names is the tie-break for every other sort key.
        val natural = Comparator<Entry> { a, b -> Natural.compare(a.name, b.name) }
        // The keys follow the segment order in sortSheet: 0 is Name, 1 is Date, 2 is Size and 3 is
        // Type (the extension from Mime.ext).
        val cmp = when (s.sortBy) {
            1 -> compareBy<Entry> { it.modified }.then(natural)
            // Folders compare by item count and files by byte size. Folders are placed first in a
            // separate step, so counts are only ever compared with other counts.
            2 -> compareBy<Entry> { (if (it.isDir) it.items.toLong() else it.size) }.then(natural)
            3 -> compareBy<Entry> { Mime.ext(it.name) }.then(natural)
            else -> natural
        }
        // reversed flips both the key and the name tie-break. The folders-first rule is applied
        // outside it, so it does not flip.
        val ordered = if (s.sortDescending) cmp.reversed() else cmp
        // Folders come first everywhere but Recent, which keeps its stored order.
        shown = if (loc !is Loc.Recent) filtered.sortedWith(compareBy<Entry> { !it.isDir }.then(ordered)) else filtered

        // The status line stays visible before the first load finishes and whenever a load failed.
        status.visibility = if (error != null || !loaded) View.VISIBLE else View.GONE
        error?.let { status.text = it }
        // Rebuilt on every apply, because its message and buttons depend on the filter, the error
        // and any pending paste.
        list.empty = emptyView()
        list.setItems(shown, keepPage)
        host.chrome()
        loadThumbs()
    }

    /**
     * The message is the first case that matches, in order. Missing access wins over the error
     * text, and the filter message wins over the location-specific ones.
     */
    private fun emptyView(): View {
        val box = Design.vertical(ctx).also { it.gravity = Gravity.CENTER }
        val msg = when {
            accessOff -> "All files access is off"
            error != null -> error!!
            // Shown only when the unfiltered list has items, so a truly empty folder still reads
            // as empty.
            filter != FILTER_ALL && all.isNotEmpty() -> "Nothing of this type here"
            loc is Loc.Recent -> "Nothing opened yet"
            loc is Loc.Bookmarks -> "No bookmarks"
            loc is Loc.Search -> "Nothing found"
            else -> "This folder is empty"
        }
        box.addView(Design.text(ctx, msg, 18f, 500).also { it.gravity = Gravity.CENTER })
        val acts = mutableListOf<View>()
        when {
            accessOff -> {
                acts += Design.pill(ctx, "Allow", true) { host.startActivity(Access.grantIntent(ctx)) }
                acts += Design.pill(ctx, "Add folder", false) { host.pickFolder() }
            }
            // New folder and Paste are offered only for a folder listing that loaded without error
            // and shows all types.
            error == null && filter == FILTER_ALL && (loc is Loc.Local || loc is Loc.Saf) -> {
                if (canCreate()) acts += Design.pill(ctx, "New folder", false, icon = Design.Icon.NEW_FOLDER) {
                    Actions.newFolder(host, this)
                }
                if (host.pending != null && canPaste()) acts += Design.pill(ctx, "Paste", true) {
                    Actions.paste(host, this)
                }
            }
        }
        if (acts.isNotEmpty()) {
            val row = Design.horizontal(ctx).also {
                it.setPadding(Design.dp(ctx, 40f), Design.dp(ctx, 20f), Design.dp(ctx, 40f), 0)
            }
            // Pills after the first get a 12dp left gap. The cast assumes Design.pill gives its
            // views LinearLayout params.
            acts.forEachIndexed { i, v ->
                if (i > 0) (v.layoutParams as LinearLayout.LayoutParams).leftMargin = Design.dp(ctx, 12f)
                row.addView(v)
            }
            box.addView(row, Design.matchWrap())
        }
        return box
    }

    // --- rows ---

    fun timeText(t: Long): String {
        // A non-positive time shows nothing. A time from today shows as a short clock time, and
        // anything older uses the medium date format.
        if (t <= 0) return ""
        if (DateUtils.isToday(t)) return DateFormat.getTimeInstance(DateFormat.SHORT).format(t)
        return dateFormat.format(t)
    }

    /**
     * Joins size, time and location with ", " and drops empty parts. A folder with a negative item
     * count shows "Folder", and a link to a file shows "Link" instead of a size.
     */
    private fun meta(e: Entry): String {
        val size = when {
            e.isLink && !e.isDir -> "Link"
            e.isDir -> if (e.items >= 0) Sizes.items(e.items) else "Folder"
            else -> Sizes.format(e.size)
        }
        // The location is added only in lists that mix items from many folders.
        val where = if (loc is Loc.Search || loc is Loc.Recent || loc is Loc.Bookmarks) whereOf(e) else ""
        return listOf(size, timeText(e.modified), where).filter { it.isNotEmpty() }.joinToString(", ")
    }

    /**
     * For a local entry, gives the volume label plus the parent's path relative to the volume
     * root. When the parent is the root itself, relativize is empty, and "Label/" is trimmed to
     * "Label". A parent outside every known volume gives "".
     */
    private fun whereOf(e: Entry): String = when (val r = e.ref) {
        is Ref.Local -> Paths.get(r.path).parent?.let { p ->
            Volumes.of(ctx, p)?.let { v ->
                "${v.label}/${v.root.toPath().relativize(p)}".trimEnd('/')
            } ?: ""
        } ?: ""
        is Ref.Saf -> "Selected folder"
        is Ref.InZip -> ""
    }

    /**
     * The first match wins, so a link to a file shows the link icon whatever its kind.
     */
    private fun iconFor(e: Entry): Design.Icon = when {
        e.isLink && !e.isDir -> Design.Icon.LINK
        e.kind == Kind.FOLDER -> Design.Icon.FOLDER
        e.kind == Kind.BOOK -> Design.Icon.BOOK
        e.kind == Kind.TEXT -> Design.Icon.TEXT
        e.kind == Kind.IMAGE -> Design.Icon.IMAGE
        e.kind == Kind.AUDIO -> Design.Icon.AUDIO
        e.kind == Kind.ARCHIVE -> Design.Icon.ARCHIVE
        e.kind == Kind.DOCUMENT -> Design.Icon.DOCUMENT
        else -> Design.Icon.FILE
    }

    /**
     * A new row is built on every call. A selected row inverts its colours, with an ink background
     * and paper foreground, and announces itself as selected.
     */
    private fun bind(e: Entry): View {
        val sel = e.ref.key in selected
        val fg = if (sel) Design.PAPER else Design.INK
        return Design.horizontal(ctx).apply {
            setPadding(Design.dp(ctx, Design.MARGIN_DP), 0, Design.dp(ctx, 12f), 0)
            if (sel) setBackgroundColor(Design.INK)
            isClickable = true
            isSelected = sel
            contentDescription = (if (sel) "Selected, " else "") + e.name + ", " + meta(e)
            setOnClickListener { tap(e) }
            // During selection a long press toggles like a tap. Otherwise it opens the item sheet.
            // Returning true consumes the press.
            setOnLongClickListener {
                if (selecting) tap(e) else Actions.itemSheet(host, this@FolderPage, e)
                true
            }
            if (selecting) {
                addView(Design.icon(ctx, if (sel) Design.Icon.CHECK else Design.Icon.SELECT, 24f, fg)
                    .also { (it.layoutParams as LinearLayout.LayoutParams).rightMargin = Design.dp(ctx, 14f) })
            }
            // A cached thumbnail replaces the kind icon. The cache fills from loadThumbs.
            val bm = thumbs[e.ref.key]
            if (bm != null) {
                addView(ImageView(ctx).apply {
                    setImageBitmap(bm)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // Thumbnails are shown in greyscale.
                    val m = ColorMatrix(); m.setSaturation(0f)
                    colorFilter = ColorMatrixColorFilter(m)
                }, LinearLayout.LayoutParams(Design.dp(ctx, 44f), Design.dp(ctx, 44f)).apply {
                    rightMargin = Design.dp(ctx, 14f)
                })
            } else {
                addView(Design.icon(ctx, iconFor(e), 28f, fg)
                    .also { (it.layoutParams as LinearLayout.LayoutParams).rightMargin = Design.dp(ctx, 16f) })
            }
            addView(Design.vertical(ctx).apply {
                layoutParams = Design.weighted()
                addView(Design.line(ctx, e.name, 17f, if (e.isDir) 500 else 400, fg))
                addView(Design.line(ctx, meta(e), 14f, 400, fg).apply {
                    setPadding(0, Design.dp(ctx, 5f), 0, 0)
                })
            })
            // The chevron hints that a folder can be opened. It is hidden during selection,
            // because a tap then only toggles.
            if (e.isDir && !selecting) addView(Design.icon(ctx, Design.Icon.CHEVRON_RIGHT, 20f, fg))
        }
    }

    private fun tap(e: Entry) {
        if (selecting) {
            // remove returns false when the key was absent, and only then is it added, so each tap
            // flips membership.
            if (!selected.remove(e.ref.key)) selected += e.ref.key
            // chrome refreshes the title count and the enabled state of the action pills.
            list.render(); host.chrome(); return
        }
        if (e.isDir) {
            host.push(FolderPage(host, childLoc(e))); return
        }
        // A local zip opens as a folder of its contents.
        if (e.ref is Ref.Local && Mime.isZip(e.name)) {
            // Only local zips are opened this way. A zip reached through a document tree goes to
            // Opener.
            host.push(FolderPage(host, Loc.Zip(e.ref.path, ""))); return
        }
        Opener.open(host, e)
    }

    /**
     * A document-tree child extends the current trail and keeps the provider when this page is
     * already a tree folder. From search or other lists it starts a one-item trail with an empty
     * provider.
     */
    fun childLoc(e: Entry): Loc = when (val r = e.ref) {
        is Ref.Local -> Loc.Local(r.path)
        is Ref.Saf -> (loc as? Loc.Saf)?.let { it.copy(trail = it.trail + (r.doc to e.name)) }
            ?: Loc.Saf(r.tree, listOf(r.doc to e.name), "")
        is Ref.InZip -> Loc.Zip(r.zip, r.inner)
    }

    // --- breadcrumb ---

    private fun buildCrumbs() {
        // Each part pairs a label with the navigation to run when it is tapped. A tree trail maps
        // each step i to a location whose trail is cut after i + 1 steps.
        crumbs.removeAllViews()
        val parts: List<Pair<String, () -> Unit>> = when (loc) {
            is Loc.Local -> {
                val cur = Paths.get(loc.path)
                val vol = Volumes.of(ctx, cur)
                // A path outside every known volume gets a single crumb that does nothing when
                // tapped.
                if (vol == null) listOf(name() to {})
                else buildList {
                    var path = vol.root.toPath()
                    add(vol.label to goLocal(path.toString()))
                    // Walks the segments below the volume root and extends the path for each one.
                    // For example, root /v and folder /v/a/b give the label, then a (/v/a), then b
                    // (/v/a/b).
                    for (seg in vol.root.toPath().relativize(cur)) {
                        path = path.resolve(seg)
                        add(seg.toString() to goLocal(path.toString()))
                    }
                }
            }
            is Loc.Saf -> loc.trail.mapIndexed { i, (_, lbl) ->
                lbl to { go(Loc.Saf(loc.tree, loc.trail.take(i + 1), loc.provider)) }
            }
            is Loc.Zip -> buildList {
                add(File(loc.zip).name to { go(Loc.Zip(loc.zip, "")) })
                if (loc.inner.isNotEmpty()) {
                    var acc = ""
                    // Builds each prefix in turn, so "x/y" gives "x" and then "x/y".
                    for (seg in loc.inner.split('/')) {
                        acc = if (acc.isEmpty()) seg else "$acc/$seg"
                        // A copy is needed because each lambda would otherwise capture the
                        // changing acc and see only its final value.
                        val target = acc
                        add(seg to { go(Loc.Zip(loc.zip, target)) })
                    }
                }
            }
            else -> emptyList()
        }
        // Long paths collapse to the first part, an overflow entry and the last two.
        val items = if (parts.size > 3) listOf(parts.first(), "..." to { crumbSheet(parts) }) + parts.takeLast(2)
        else parts
        // With more than three parts, six for example, the shown items are the first part, "...",
        // and the last two.
        items.forEachIndexed { i, (lbl, fn) ->
            if (i > 0) crumbs.addView(Design.icon(ctx, Design.Icon.CHEVRON_RIGHT, 16f))
            // The last item is the current folder. It is bold, takes the spare width with weight
            // 1, may grow to 400dp instead of 150dp, and is not clickable.
            val current = i == items.size - 1
            crumbs.addView(Design.line(ctx, lbl, 15f, if (current) 700 else 500).apply {
                setPadding(Design.dp(ctx, 6f), 0, Design.dp(ctx, 6f), 0)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, if (current) 1f else 0f)
                maxWidth = Design.dp(ctx, if (current) 400f else 150f)
                if (!current) { isClickable = true; setOnClickListener { fn() } }
                contentDescription = (if (current) "Here: " else "") + lbl
            })
        }
    }

    /**
     * Returns a lambda, so each crumb can store its navigation without running it.
     */
    private fun goLocal(path: String) = { go(Loc.Local(path)) }

    /** Pops back to an open page showing the target, or replaces this page with a new one. */
    private fun go(target: Loc) {
        // Does nothing for this page's own location. Otherwise the nearest open page with the same
        // location, found from the top, is popped back to.
        if (target == loc) return
        val existing = host.pages().lastOrNull { (it as? FolderPage)?.loc == target }
        if (existing != null) host.popTo(existing) else host.replace(FolderPage(host, target))
    }

    /**
     * dropLast removes the current folder, and takeLast keeps the nearest eight. Twelve parts give
     * eleven ancestors, of which the last eight are listed.
     */
    private fun crumbSheet(parts: List<Pair<String, () -> Unit>>) {
        val sheet = Sheet(ctx, "Path", true) { host.closeSheet() }
        // Up to eight ancestors of the current folder.
        for ((lbl, fn) in parts.dropLast(1).takeLast(8)) {
            sheet.body.addView(Design.row(ctx, lbl, icon = Design.Icon.FOLDER) {
                host.closeSheet(); fn()
            })
        }
        host.openSheet(sheet)
    }

    // --- actions and chrome ---

    override fun headerButtons(): List<View> = when {
        // Select all uses shown, so items hidden by the filter are not selected.
        selecting -> listOf(
            Design.iconButton(ctx, Design.Icon.SELECT, "Select all") {
                selected.clear(); shown.forEach { selected += it.ref.key }
                list.render(); host.chrome()
            },
            Design.iconButton(ctx, Design.Icon.CLOSE, "Done selecting") { endSelect() },
        )
        else -> buildList {
            if (loc is Loc.Local || loc is Loc.Saf) add(Design.iconButton(ctx, Design.Icon.SEARCH, "Search") {
                Actions.searchSheet(host, this@FolderPage)
            })
            // Select is hidden while a paste is pending and is not offered for bookmarks or zip
            // contents.
            if (host.pending == null &&
                (loc is Loc.Local || loc is Loc.Saf || loc is Loc.Search || loc is Loc.Recent)
            ) add(Design.iconButton(ctx, Design.Icon.SELECT, "Select") { selecting = true; list.render(); host.chrome() })
            // Sort and filter is offered for every location.
            add(Design.iconButton(ctx, Design.Icon.SORT, "Sort and filter") { sortSheet() })
            if (loc is Loc.Local || loc is Loc.Saf)
                add(Design.iconButton(ctx, Design.Icon.MORE, "More") { Actions.folderSheet(host, this@FolderPage) })
        }
    }

    /**
     * A pending copy or move takes over the action bar, and it wins over selection.
     */
    override fun actions(): List<View> {
        if (host.pending != null) {
            return listOf(
                Design.pill(ctx, "Cancel", false) { host.pending = null; reload() },
                Design.pill(ctx, "Paste here", filled = true, enabled = canPaste()) { Actions.paste(host, this) },
            )
        }
        if (selecting) {
            val sel = selection()
            // Each pill is enabled only when the selection is non-empty and the action is in the
            // intersection of the items' allowed actions.
            val can = allowed(sel)
            return listOf(
                Design.pill(ctx, "Copy", false, icon = Design.Icon.COPY,
                    enabled = sel.isNotEmpty() && Action.COPY in can, labelSp = 15f) {
                    startPending(false)
                },
                Design.pill(ctx, "Move", false, icon = Design.Icon.MOVE,
                    enabled = sel.isNotEmpty() && Action.MOVE in can, labelSp = 15f) {
                    startPending(true)
                },
                if (Action.TRASH !in can && loc is Loc.Saf)
                    Design.pill(ctx, "Delete", false, icon = Design.Icon.TRASH,
                        enabled = sel.isNotEmpty() && Action.DELETE_PERMANENT in can, labelSp = 15f) {
                        // Permanent delete replaces Trash only in a tree folder whose items cannot
                        // be trashed.
                        Actions.deletePermanently(host, this, sel)
                    }
                else Design.pill(ctx, "Trash", false, icon = Design.Icon.TRASH,
                    enabled = sel.isNotEmpty() && Action.TRASH in can, labelSp = 15f) { Actions.trash(host, this, sel) },
                Design.pill(ctx, "More", false, enabled = sel.isNotEmpty(), labelSp = 15f) {
                    Actions.selectionSheet(host, this, sel)
                },
            )
        }
        // Extract is offered only when the archive listed without error.
        if (loc is Loc.Zip && error == null) return listOf(
            Design.pill(ctx, "Extract here", filled = true) {
                Actions.extract(host, this, Paths.get(loc.zip))
            }
        )
        return emptyList()
    }

    /**
     * Keeps the order of shown. Selected keys whose items are filtered out are not returned.
     */
    fun selection(): List<Entry> = shown.filter { it.ref.key in selected }

    /**
     * Intersects the allowed actions of every item, so a local file mixed with a zip entry allows
     * only what both allow. The empty case is handled first, because reduce throws on an empty
     * list.
     */
    fun allowed(items: List<Entry>): Set<Action> =
        if (items.isEmpty()) emptySet() else items.map { e ->
            when (e.ref) {
                is Ref.Local -> if (Access.allFiles()) ActionPolicy.local() else emptySet()
                is Ref.Saf -> ActionPolicy.saf(host.saf.caps(folderFlags, e.flags))
                is Ref.InZip -> setOf(Action.OPEN, Action.PROPERTIES)
            }
        }.reduce { a, b -> a intersect b }

    /**
     * The selection must be read before endSelect clears the keys.
     */
    private fun startPending(move: Boolean) {
        val sel = selection()
        if (sel.isEmpty()) return
        endSelect()
        host.pending = FilesActivity.Pending(move, sel, loc)
    }

    fun endSelect() { selecting = false; selected.clear(); list.render(); host.chrome() }

    /**
     * A tree folder allows creating items only when its flags include FLAG_DIR_SUPPORTS_CREATE.
     * Zip, search and list locations never allow it.
     */
    fun canCreate(): Boolean = when (loc) {
        is Loc.Local -> Access.allFiles()
        is Loc.Saf -> folderFlags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE != 0
        else -> false
    }

    /**
     * Needs a pending operation and a listing that loaded without error.
     */
    fun canPaste(): Boolean {
        val p = host.pending ?: return false
        if (error != null || !loaded) return false
        // For a local target, a local move is refused into its own parent folder, found by
        // comparing paths as strings. Tree items can only be copied in, and zip entries never.
        return when (loc) {
            is Loc.Local -> Access.allFiles() && p.items.all { e ->
                when (val r = e.ref) {
                    is Ref.Local -> if (p.move) Paths.get(r.path).parent.toString() != loc.path else true
                    is Ref.Saf -> !p.move  // can be copied here, not moved
                    is Ref.InZip -> false
                }
            }
            is Loc.Saf -> canCreate() && p.items.all { e ->
                val r = e.ref
                when {
                    // A tree item can be moved only within the same tree, from a tree page, and
                    // when its flags allow moving. Otherwise it is copied.
                    r is Ref.Saf -> if (p.move) r.tree == loc.tree && p.from is Loc.Saf &&
                            e.flags and DocumentsContract.Document.FLAG_SUPPORTS_MOVE != 0
                        else true
                    else -> !p.move  // other items can only be copied here
                }
            }
            else -> false
        }
    }

    // --- sheets ---

    override fun onBack(): Boolean {
        // Back first leaves selection mode. Returning false lets the host handle it.
        if (selecting) { endSelect(); return true }
        return false
    }

    /**
     * A positive direction goes to the next page, and any other value to the previous one.
     */
    override fun pageKey(dir: Int) { if (dir > 0) list.next() else list.prev() }

    /**
     * Each choice saves the setting or filter, then refreshSortSheet rebuilds the sheet so the
     * segments show the new state.
     */
    private fun sortSheet() {
        val sheet = Sheet(ctx, "Sort and filter", true) { host.closeSheet() }
        val s = host.app.settings
        sheet.body.addView(Design.sectionLabel(ctx, "Sort by"))
        sheet.body.addView(pad(Design.segmented(ctx, listOf("Name", "Date", "Size", "Type"), s.sortBy) {
            s.sortBy = it; refreshSortSheet()
        }))
        sheet.body.addView(Design.sectionLabel(ctx, "Order"))
        sheet.body.addView(pad(Design.segmented(ctx, listOf("Up", "Down"), if (s.sortDescending) 1 else 0) {
            s.sortDescending = it == 1; refreshSortSheet()
        }))
        sheet.body.addView(Design.sectionLabel(ctx, "Show"))
        // The six filter codes are split over two rows: 0–2 here and 3–5 below. The row without
        // the current filter gets -1. For example, filter 4 marks "Documents" in the second row.
        sheet.body.addView(pad(Design.segmented(ctx, listOf("All", "Folders", "Books"),
            if (filter < 3) filter else -1) { filter = it; refreshSortSheet() }))
        sheet.body.addView(Design.gap(ctx, 8f))
        sheet.body.addView(pad(Design.segmented(ctx, listOf("Pictures", "Documents", "Other"),
            if (filter >= 3) filter - 3 else -1) { filter = 3 + it; refreshSortSheet() }))
        sheet.body.addView(Design.gap(ctx, 12f))
        sheet.footer(Design.pill(ctx, "Done", true) { host.closeSheet() })
        host.openSheet(sheet)
    }

    /**
     * Closes the sheet, applies the change while keeping the page, then reopens the sheet.
     */
    private fun refreshSortSheet() { host.closeSheet(); apply(true); sortSheet() }

    private fun pad(v: View) = Design.vertical(ctx).apply {
        setPadding(Design.dp(ctx, Design.MARGIN_DP), 0, Design.dp(ctx, Design.MARGIN_DP), 0); addView(v)
    }

    /**
     * The codes match the segment positions in sortSheet, so the values cannot be renumbered
     * independently.
     */
    companion object {
        const val FILTER_ALL = 0
        const val FILTER_DIRS = 1
        const val FILTER_BOOKS = 2
        const val FILTER_IMAGES = 3
        const val FILTER_DOCS = 4
        const val FILTER_OTHER = 5
    }

    /** Loads thumbnails for up to 60 listed local images that have none yet, when the setting is on. */
    private fun loadThumbs() {
        // Does nothing when thumbnails are off or a batch is already running.
        if (!host.app.settings.thumbnails || thumbsLoading) return
        val want = shown.filter {
            // Takes the first 60 uncached local images of shown, in list order. Further images
            // wait for the next call from apply or a page change.
            it.kind == Kind.IMAGE && it.ref is Ref.Local && it.ref.key !in thumbs
        }.take(60)
        if (want.isEmpty()) return
        thumbsLoading = true
        // Each thumbnail is requested at twice the 44dp display size.
        val px = Design.dp(ctx, 44f)
        host.load({
            want.mapNotNull { e ->
                runCatching {
                    val f = File((e.ref as Ref.Local).path)
                    e.ref.key to ThumbnailUtils.createImageThumbnail(f, Size(px * 2, px * 2), null)
                }.getOrNull()
            }
        }) { r ->
            thumbsLoading = false
            // The list is re-rendered only when at least one thumbnail was made.
            r.onSuccess { made ->
                for ((k, bm) in made) thumbs[k] = bm
                if (made.isNotEmpty()) list.render()
            }
        }
    }

    /**
     * Runs after the property initializers, so root and crumbs already exist here. Crumbs are
     * hidden for lists that are not folders, and buildCrumbs gives them no parts anyway.
     */
    init {
        view = root
        buildCrumbs()
        if (loc is Loc.Recent || loc is Loc.Bookmarks || loc is Loc.Search) crumbs.visibility = View.GONE
    }

}
