package com.dorlarex.files.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.dorlarex.files.data.Entry
import com.dorlarex.files.data.Kind
import com.dorlarex.files.data.Mime
import com.dorlarex.files.data.Ref
import com.dorlarex.files.share.FileShareProvider

/**
 * How a file opens in some other app. The file either sits in local storage, in a
 * folder the user granted, or in a zip. A file that can be handed over goes as a
 * content Uri with a read grant; one still inside a zip has none.
 */
object Opener {

    /**
     * This package name is both checked for and set as the intent's target.
     */
    const val READER = "com.dorlarex.reader"

    /** The content Uri a file opens and shares as, or null for what has no file behind it. */
    fun uri(host: FilesActivity, e: Entry): Uri? = when (val r = e.ref) {
        // FileProvider, not file://.
        is Ref.Local -> FileShareProvider.uriFor(host, r.path)
        is Ref.Saf -> host.saf.docUri(Uri.parse(r.tree), r.doc)
        // What is still inside an archive has no file until it is taken out.
        is Ref.InZip -> null
    }

    /**
     * Any failure to look the package up counts as not installed.
     */
    private fun installed(host: FilesActivity, pkg: String): Boolean =
        try {
            host.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: Exception) {
            false
        }

    fun open(host: FilesActivity, e: Entry) {
        // Entries inside a zip are never added to recents.
        if (e.ref !is Ref.InZip) host.app.db.addRecent(e.ref.key, e.name)
        when {
            // An entry inside a zip that we can preview opens in the preview sheet.
            e.ref is Ref.InZip && Mime.previewable(e.name, e.mime) -> host.openSheet(PreviewSheet(host, e))
            // Anything else in an archive has to be extracted first.
            e.ref is Ref.InZip -> host.notice("Extract to open",
                "Use Extract here, then open the file from its folder.")
            else -> when (e.kind) {
                // Text and images are previewed here.
                Kind.TEXT, Kind.IMAGE -> host.openSheet(PreviewSheet(host, e))
                else -> view(host, e, chooser = false)
            }
        }
    }

    /**
     * Hands the file to another app by ACTION_VIEW. With `chooser` Android shows its
     * "Open with" sheet; without it the intent is started directly, and when nothing
     * takes it the file's properties are shown instead.
     */
    fun view(host: FilesActivity, e: Entry, chooser: Boolean) {
        // uri() is null only for an entry still inside an archive.
        val uri = uri(host, e) ?: run {
            // An entry still inside an archive has no Uri to hand over.
            host.notice("Can't open", "This file can't be handed to another app.")
            return
        }
        val type = Mime.of(e.name, e.mime)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A book goes to our reader when it is installed, unless the chooser was asked for.
        if (!chooser && type in Mime.READER && installed(host, READER)) intent.setPackage(READER)
        try {
            // With the chooser, Android asks every time, even when a default app is set.
            host.startActivity(if (chooser) Intent.createChooser(intent, "Open with") else intent)
        } catch (ex: ActivityNotFoundException) {
            // A direct start that finds no app falls back to the file's properties. A chooser with
            // no app shows a notice.
            if (!chooser) showDetails(host, e)
            else host.notice("No app opens this", "Share it, or keep it here.")
        } catch (ex: SecurityException) {
            // Raised when the Uri can no longer be granted to the other app.
            host.notice("Can't open", "Access lost")
        }
    }

    /** Shows the properties of a file no app opens. */
    private fun showDetails(host: FilesActivity, e: Entry) =
        host.openSheet(PropertiesSheet(host, e, true))

    /**
     * One intent for everything selected, so the receiver sees a single grant.
     */
    fun share(host: FilesActivity, items: List<Entry>) {
        // Folders and entries inside a zip are dropped from the share without a word.
        val shared = items.filter { !it.isDir }.mapNotNull { e -> uri(host, e)?.let { e to it } }
        val uris = shared.map { it.second }
        if (uris.isEmpty()) {
            host.notice("Nothing to share", "Folders can't be shared. Compress them first.")
            return
        }
        val type = shared.map { (e, _) -> Mime.of(e.name, e.mime) }.distinct().singleOrNull() ?: "*/*"
        val send = if (uris.size == 1)
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        send.setType(type)
        // The read grant covers the Uris carried in ClipData.
        send.clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // The share always goes through the system chooser.
            host.startActivity(Intent.createChooser(send, "Share"))
        } catch (e: ActivityNotFoundException) {
            host.notice("No app to share with", "Nothing on this device takes this file.")
        }
    }
}
