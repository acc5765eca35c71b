/*
 * Two sheets many screens open: a confirm before an action that can't be undone, and the
 * settings (show hidden files, thumbnails).
 */
package com.dorlarex.files.ui

import android.view.View
import kotlin.reflect.KMutableProperty0

/** Asks before an action: Cancel only closes; [button] closes the sheet, then runs [onConfirm]. */
fun confirmSheet(host: FilesActivity, title: String, text: String, button: String, onConfirm: () -> Unit) {
    val sheet = Sheet(host, title, true) { host.closeSheet() }
    sheet.body.addView(Design.para(host, text, 17f))
    sheet.footer(
        Design.pill(host, "Cancel", false) { host.closeSheet() },
        Design.pill(host, button, true) { host.closeSheet(); onConfirm() },
    )
    host.openSheet(sheet)
}

/** The settings as toggle rows, written at once; [onChange] runs after each change. */
fun settingsSheet(host: FilesActivity, onChange: () -> Unit) {
    val s = host.app.settings
    val sheet = Sheet(host, "Settings", true) { host.closeSheet() }
    fun toggle(label: String, sub: String, value: KMutableProperty0<Boolean>) {
        val t = Design.Toggle(host, value.get())
        lateinit var row: View
        // The toggle draws its state; the row speaks it.
        fun say() { row.contentDescription = "$label, ${if (t.on) "on" else "off"}" }
        row = Design.row(host, label, sub, right = t) {
            value.set(!value.get())
            t.on = value.get()
            say()
            onChange()
        }
        say()
        sheet.body.addView(row)
    }
    toggle("Show hidden files", "Names that start with a dot", s::showHidden)
    toggle("Thumbnails", "Small pictures of local images", s::thumbnails)
    sheet.footer(Design.pill(host, "Done", true) { host.closeSheet() })
    host.openSheet(sheet)
}
