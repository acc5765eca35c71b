/*
 * Local folders as entries: list, search, look up, new folder and rename. Every path passes the
 * policy first.
 */
package com.dorlarex.files.data

import com.dorlarex.files.core.CancelToken
import com.dorlarex.files.core.LocalFileOps
import com.dorlarex.files.core.LocalTreeBackend
import com.dorlarex.files.core.PathPolicy
import com.dorlarex.files.core.PolicyException
import com.dorlarex.files.core.Stat
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class LocalRepository(private val policy: PathPolicy) {

    /**
     * The entries of [dir], unsorted. With [following] a link shows its target's folder flag,
     * size and date; without it a link is only a link. Either way isLink is set. Children the
     * policy refuses (Android/data, the trash) are left out.
     */
    fun list(dir: Path, showHidden: Boolean, following: Boolean = true): List<Entry> = io {
        children(policy.checkFolder(dir), showHidden).mapNotNull { entryOf(it, following, showHidden) }
    }

    /**
     * Items below [base] whose name holds [query], depth first; stops at 500 results, 5000
     * items seen, depth 12 or on cancel. Links to folders are not walked into.
     */
    fun search(base: Path, query: String, showHidden: Boolean, token: CancelToken): List<Entry> = io {
        val q = query.trim().lowercase()
        val out = mutableListOf<Entry>()
        var seen = 0
        fun walk(dir: Path, depth: Int) {
            if (depth > 12) return
            // An unreadable subfolder is passed over; only the base failing fails the search.
            val kids = try { children(policy.checkFolder(dir), showHidden) }
                catch (e: IOException) { if (depth == 0) throw e else return }
            for (p in kids) {
                if (token.cancelled || out.size >= 500 || seen > 5000) return
                seen++
                if (q in p.fileName.toString().lowercase()) entryOf(p, true, showHidden)?.let { out += it }
                val st = Stat.of(p)
                if (st != null && st.isDir && !st.isLink) walk(p, depth + 1)
            }
        }
        walk(base, 0)
        out
    }

    /** The entry for a stored path (Recent, Bookmarks); fails when it is gone or refused. */
    fun entry(path: Path): Entry = io {
        entryOf(policy.checkItem(path), true, false) ?: throw PolicyException("Not found")
    }

    /** Makes folder [name] in [dir]; never replaces anything there. */
    fun newFolder(dir: Path, name: String): Path = io {
        refuse(name)
        Paths.get(LocalTreeBackend(policy).createFolder(dir.toString(), name))
    }

    /** Renames [path] within its folder; never replaces anything there. */
    fun rename(path: Path, name: String): Path = io {
        refuse(name)
        Paths.get(LocalTreeBackend(policy).rename(path.toString(), name))
    }

    private fun refuse(name: String) {
        PathPolicy.nameProblem(name)?.let { throw PolicyException(it) }
    }

    /** Raw failures become the user's words ("Name taken", "No access", ...). */
    private inline fun <T> io(block: () -> T): T =
        try { block() } catch (e: IOException) { throw LocalFileOps.translate(e) }

    private fun children(dir: Path, showHidden: Boolean): List<Path> =
        Files.newDirectoryStream(dir).use { s ->
            s.filter { p ->
                (showHidden || !p.fileName.toString().startsWith(".")) &&
                    runCatching { policy.check(p) }.isSuccess
            }
        }

    /** What a link points at, when that stays inside the link's own volume. */
    private fun target(link: Path): Stat? = runCatching {
        val real = link.toRealPath()
        if (real.startsWith(policy.rootOf(link)!!.toRealPath())) Stat.of(real) else null
    }.getOrNull()

    /** Null when the item vanished before it could be read. */
    private fun entryOf(p: Path, following: Boolean, showHidden: Boolean): Entry? {
        val own = Stat.of(p) ?: return null
        // A broken link, or one that leaves its storage, keeps its own attributes.
        val st = if (following && own.isLink) target(p) ?: own else own
        val name = p.fileName.toString()
        return Entry(
            ref = Ref.Local(p.toString()),
            name = name,
            isDir = st.isDir,
            size = st.size,
            modified = st.modified,
            mime = if (st.isDir) "inode/directory" else Mime.of(name),
            items = if (st.isDir) runCatching { children(p, showHidden).size }.getOrDefault(-1) else -1,
            isLink = own.isLink,
        )
    }
}
