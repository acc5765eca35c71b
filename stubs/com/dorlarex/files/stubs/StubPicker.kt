/*
 * Host stand-in for the system's folder picker (ACTION_OPEN_DOCUMENT_TREE) under Robolectric: it
 * answers the request the activity started with a chosen tree, as the system picker does when the
 * user picks a folder.
 */
package com.dorlarex.files.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf

object StubPicker {

    /** Answers the folder picker [activity] started with [tree], granted to read, write and keep. */
    fun choose(activity: Activity, tree: Uri) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("No activity was started for a result")
        check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "Not the folder picker: ${request.intent}" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
    }
}
