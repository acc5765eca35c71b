/*
 * Stores the operation journal (jobs and their indexed steps) and the recents and bookmarks lists
 * in one SQLite file, serving as the JournalStore. Records become rows through jobValues and
 * stepValues and are rebuilt by position in job and step, with enums stored by name. insertJob and
 * deleteJob put their multi-row writes in one transaction, so a job and its steps appear or vanish
 * together. Every public method synchronizes on this instance, so threads take turns on the shared
 * connection.
 */
package com.dorlarex.files.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.dorlarex.files.core.Clash
import com.dorlarex.files.core.JobKind
import com.dorlarex.files.core.JobRecord
import com.dorlarex.files.core.JobState
import com.dorlarex.files.core.JournalStore
import com.dorlarex.files.core.StepKind
import com.dorlarex.files.core.StepRecord
import com.dorlarex.files.core.StepStage

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The operation journal database. One synchronous, WAL-mode connection;
 * every journal write is a database transaction.
 *
 * Also holds the small UI lists (recents, bookmarks).
 */
class FilesDatabase(ctx: Context) : SQLiteOpenHelper(ctx, NAME, null, 1), JournalStore {

    companion object { const val NAME = "files.db" }

    override fun onConfigure(db: SQLiteDatabase) {
        // WAL so reads don't block the writer; FULL sync for durability.
        db.enableWriteAheadLogging()
        // onConfigure runs on every open, before onCreate, so both settings apply to each
        // connection; FULL syncs the log on each commit.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // sources holds the text produced by enc, and recovered holds 0 or 1.
        db.execSQL(
            """CREATE TABLE jobs(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, state TEXT NOT NULL, title TEXT NOT NULL,
            sources TEXT NOT NULL, dest TEXT, clash TEXT NOT NULL, created INTEGER NOT NULL, message TEXT, total INTEGER NOT NULL,
            recovered INTEGER NOT NULL)"""
        )
        // A step is keyed by job id plus index, so one job cannot hold two steps with the same
        // index.
        db.execSQL(
            """CREATE TABLE steps(job INTEGER NOT NULL, idx INTEGER NOT NULL, kind TEXT NOT NULL, src TEXT, dest TEXT, temp TEXT,
            size INTEGER NOT NULL, src_mod INTEGER NOT NULL, hash TEXT, dest_mod INTEGER NOT NULL, stage TEXT NOT NULL, error TEXT,
            link INTEGER NOT NULL, extra TEXT, PRIMARY KEY(job, idx))"""
        )
        // Both lists are keyed by the ref string, so each location appears at most once per list.
        db.execSQL("CREATE TABLE recents(ref TEXT PRIMARY KEY, name TEXT NOT NULL, opened INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE bookmarks(ref TEXT PRIMARY KEY, name TEXT NOT NULL, added INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // ---- durable journal ---------------------------------------------------

    private val JOB_COLS = "id, kind, state, title, sources, dest, clash, created, message, total, recovered"
    /**
     * The order of both column lists must match the positional getters in job and step.
     */
    private val STEP_COLS = "job, idx, kind, src, dest, temp, size, src_mod, hash, dest_mod, stage, error, link, extra"

    /**
     * Each value is URL-encoded before joining, so a newline inside a value becomes %0A and cannot
     * be taken for the separator; for example, "a b" and "c/d" are stored as "a+b" and "c%2Fd" on
     * separate lines.
     */
    private fun enc(l: List<String>) = l.joinToString("\n") { URLEncoder.encode(it, Charsets.UTF_8) }
    /**
     * Empty text decodes to an empty list, and a list holding one empty string also encodes to
     * empty text, so it reads back empty.
     */
    private fun dec(s: String) = if (s.isEmpty()) emptyList()
        else s.split("\n").map { URLDecoder.decode(it, Charsets.UTF_8) }

    /**
     * id is left out, so inserts get a fresh AUTOINCREMENT id and updates never change it.
     */
    private fun jobValues(j: JobRecord) = ContentValues().apply {
        put("kind", j.kind.name); put("state", j.state.name); put("title", j.title)
        put("sources", enc(j.sources)); put("dest", j.destDir); put("clash", j.clash.name)
        put("created", j.created); put("message", j.message); put("total", j.totalBytes)
        put("recovered", if (j.recovered) 1 else 0)
    }

    private fun stepValues(s: StepRecord) = ContentValues().apply {
        put("job", s.jobId); put("idx", s.index); put("kind", s.kind.name)
        put("src", s.src); put("dest", s.dest); put("temp", s.temp)
        put("size", s.size); put("src_mod", s.srcModified); put("hash", s.hash)
        put("dest_mod", s.destModified); put("stage", s.stage.name)
        put("error", s.error); put("link", s.link); put("extra", s.extra)
    }

    /**
     * valueOf throws IllegalArgumentException if a stored name matches no enum constant.
     */
    private fun job(c: Cursor) = JobRecord(
        id = c.getLong(0),
        kind = JobKind.valueOf(c.getString(1)),
        state = JobState.valueOf(c.getString(2)),
        title = c.getString(3),
        sources = dec(c.getString(4)),
        destDir = c.getString(5),
        clash = Clash.valueOf(c.getString(6)),
        created = c.getLong(7),
        message = c.getString(8),
        totalBytes = c.getLong(9),
        recovered = c.getInt(10) != 0,
    )

    private fun step(c: Cursor) = StepRecord(
        jobId = c.getLong(0), index = c.getInt(1),
        kind = StepKind.valueOf(c.getString(2)),
        src = c.getString(3), dest = c.getString(4), temp = c.getString(5),
        size = c.getLong(6), srcModified = c.getLong(7), hash = c.getString(8),
        destModified = c.getLong(9), stage = StepStage.valueOf(c.getString(10)),
        error = c.getString(11), link = c.getInt(12), extra = c.getString(13),
    )

    /**
     * Each step is stamped with the new row id, whatever jobId it carried; if any insertOrThrow
     * fails, setTransactionSuccessful is skipped and endTransaction rolls back the job and every
     * step.
     */
    @Synchronized
    override fun insertJob(job: JobRecord, steps: List<StepRecord>): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val id = db.insertOrThrow("jobs", null, jobValues(job))
            for (s in steps) db.insertOrThrow("steps", null, stepValues(s.copy(jobId = id)))
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    override fun putJob(job: JobRecord) {
        // Overwrites all columns of the row with this id; if no row matches, nothing is written
        // and no error is raised.
        writableDatabase.update("jobs", jobValues(job), "id=?", arrayOf(job.id.toString()))
    }

    @Synchronized
    override fun putStep(step: StepRecord) {
        // Matches on the composite key; as with putJob, a step with no row is not written.
        writableDatabase.update(
            "steps", stepValues(step), "job=? AND idx=?",
            arrayOf(step.jobId.toString(), step.index.toString()),
        )
    }

    @Synchronized
    override fun job(id: Long): JobRecord? =
        readableDatabase.rawQuery("SELECT $JOB_COLS FROM jobs WHERE id=?", arrayOf(id.toString()))
            .use { if (it.moveToFirst()) job(it) else null }

    @Synchronized
    override fun steps(jobId: Long): List<StepRecord> =
        readableDatabase.rawQuery(
            "SELECT $STEP_COLS FROM steps WHERE job=? ORDER BY idx", arrayOf(jobId.toString()),
        ).use { c -> buildList { while (c.moveToNext()) add(step(c)) } }

    /**
     * Newest first, since AUTOINCREMENT ids only grow; prune depends on this order.
     */
    @Synchronized
    override fun jobs(): List<JobRecord> =
        readableDatabase.rawQuery("SELECT $JOB_COLS FROM jobs ORDER BY id DESC", null)
            .use { c -> buildList { while (c.moveToNext()) add(job(c)) } }

    @Synchronized
    override fun deleteJob(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Both deletes share one transaction, so no step is left behind for a removed job.
            db.delete("steps", "job=?", arrayOf(id.toString()))
            db.delete("jobs", "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Keep history bounded: closed jobs beyond the newest 50 are forgotten. */
    @Synchronized
    fun prune() {
        // Since jobs() lists newest first, drop(50) spares the 50 closed jobs with the highest
        // ids: with 60 closed jobs, the 10 oldest are deleted, each in its own transaction. Jobs
        // in other states are never removed. The nested synchronized calls re-enter the same lock.
        for (j in jobs().filter { it.state == JobState.CLOSED }.drop(50)) deleteJob(j.id)
    }

    // ---- recents -----------------------------------------------------------

    @Synchronized
    fun addRecent(ref: String, name: String) {
        // Replacing on the ref key refreshes the name and time of a location opened before; the
        // following delete then keeps only the 100 refs opened most recently.
        writableDatabase.insertWithOnConflict("recents", null,
            ContentValues().apply { put("ref", ref); put("name", name); put("opened", System.currentTimeMillis()) },
            SQLiteDatabase.CONFLICT_REPLACE)
        // Cap at 100.
        writableDatabase.execSQL(
            "DELETE FROM recents WHERE ref NOT IN (SELECT ref FROM recents ORDER BY opened DESC LIMIT 100)"
        )
    }

    @Synchronized
    fun recents(): List<Saved> = list("SELECT ref, name, opened FROM recents ORDER BY opened DESC")

    @Synchronized
    fun removeRecent(ref: String) {
        writableDatabase.delete("recents", "ref=?", arrayOf(ref))
    }

    @Synchronized
    fun clearRecents() {
        writableDatabase.delete("recents", null, null)
    }

    // ---- bookmarks ---------------------------------------------------------

    @Synchronized
    fun bookmarks(): List<Saved> = list("SELECT ref, name, added FROM bookmarks ORDER BY name COLLATE NOCASE")

    /**
     * moveToFirst is true only when a bookmark row has this ref.
     */
    @Synchronized
    fun isBookmarked(ref: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM bookmarks WHERE ref=?", arrayOf(ref))
            .use { it.moveToFirst() }

    @Synchronized
    fun setBookmark(ref: String, name: String, on: Boolean) {
        // Turning a bookmark on again replaces its row and resets added; turning off a ref that is
        // not bookmarked deletes nothing.
        if (on) writableDatabase.insertWithOnConflict("bookmarks", null,
            ContentValues().apply { put("ref", ref); put("name", name); put("added", System.currentTimeMillis()) },
            SQLiteDatabase.CONFLICT_REPLACE)
        else writableDatabase.delete("bookmarks", "ref=?", arrayOf(ref))
    }

    /**
     * The query must select ref, name and a time column in that order.
     */
    private fun list(sql: String): List<Saved> =
        readableDatabase.rawQuery(sql, null).use { c ->
            buildList { while (c.moveToNext()) add(Saved(c.getString(0), c.getString(1), c.getLong(2))) }
        }

    /**
     * time holds the opened stamp for recents and the added stamp for bookmarks, in milliseconds
     * since the epoch.
     */
    data class Saved(val ref: String, val name: String, val time: Long)
}
