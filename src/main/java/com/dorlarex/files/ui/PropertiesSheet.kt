/*
 * The properties of one item: name, type, size, date and where it is. Opener also shows it for a
 * file that no app on the device opens, with a line saying so.
 */
package com.dorlarex.files.ui

import com.dorlarex.files.core.Sizes
import com.dorlarex.files.data.Entry
import com.dorlarex.files.data.Mime
import com.dorlarex.files.data.Ref
import java.text.DateFormat

class PropertiesSheet(
    private val host: FilesActivity,
    entry: Entry,
    noApp: Boolean = false,
) : Sheet(host, entry.name, true, { host.closeSheet() }) {

    init {
        if (noApp) body.addView(Design.para(host, "No app on this device opens this file.", 17f, 700))
        field("Name", entry.name)
        field("Type", if (entry.isDir) "Folder" else Mime.of(entry.name, entry.mime))
        // A folder's size is its item count, shown only when the listing counted it.
        if (!entry.isDir) field("Size", Sizes.format(entry.size))
        else if (entry.items >= 0) field("Size", Sizes.items(entry.items))
        if (entry.modified > 0) field("Modified",
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(entry.modified))
        when (val r = entry.ref) {
            is Ref.Local -> field("Where", r.path)
            is Ref.Saf -> field("Where", "Selected folder")
            is Ref.InZip -> { field("Where", r.zip); field("In the zip", r.inner) }
        }
        footer(Design.pill(host, "Done", true) { host.closeSheet() })
    }

    /** A small label over its value; the value wraps, so a long path is shown whole. */
    private fun field(label: String, value: String) {
        body.addView(Design.vertical(host).apply {
            setPadding(Design.dp(host, Design.MARGIN_DP), Design.dp(host, 6f), Design.dp(host, Design.MARGIN_DP), Design.dp(host, 6f))
            addView(Design.line(host, label, 14f, 500))
            addView(Design.text(host, value, 17f).apply { setPadding(0, Design.dp(host, 4f), 0, 0) })
        }, Design.matchWrap())
    }
}
