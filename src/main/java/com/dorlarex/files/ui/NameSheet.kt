package com.dorlarex.files.ui

import android.text.InputType
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

/**
 * A dialog-free name field: a sheet with a field, an inline error slot, and Cancel/confirm pills.
 */
class NameSheet(
    private val host: FilesActivity,
    title: String,
    initial: String,
    confirm: String,
    /** Pre-select the base of the name so the user types a replacement (not a fix-up). */
    selectBase: Boolean = true,
    /** A filter field, not a name: search key, suggestions allowed. */
    search: Boolean = false,
    private val onDone: (String, NameSheet) -> Unit
) : Sheet(host, title, true, { host.closeSheet() }) {

    val field: EditText
    private val error: TextView

    // The value is trimmed before it reaches onDone, so an all-space entry arrives as "". The
    // sheet is passed along so the handler can call fail() and keep it open.
    private fun submit() = onDone(field.text.toString().trim(), this)

    init {
        field = EditText(host).apply {
            setText(initial)
            setTextColor(Design.INK)
            setHintTextColor(Design.HINT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            background = Design.rounded(host, Design.PAPER, Design.INK, 10f, 1.5f)
            setPadding(Design.dp(host, 14f), Design.dp(host, 12f), Design.dp(host, 14f), Design.dp(host, 12f))
            // Name fields turn suggestions off so the keyboard does not rewrite a file name. A
            // search field keeps them.
            inputType = InputType.TYPE_CLASS_TEXT or (if (search) 0 else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            imeOptions = (if (search) EditorInfo.IME_ACTION_SEARCH else EditorInfo.IME_ACTION_DONE) or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
            setSingleLine(true)
            // Any editor action submits, whether Done, Search or Enter. Returning true marks it
            // handled.
            setOnEditorActionListener { _, _, _ -> submit(); true }
            // Select just the base (no re-typing the extension) when renaming, so you
            // can fix a typo in place or type a whole new name.
            val dot = initial.lastIndexOf('.')
            // For "report.pdf", dot is 6, so "report" is selected. A leading dot, as in
            // ".nomedia", gives dot 0 and puts the caret at the end instead.
            if (selectBase && dot > 0) setSelection(0, dot) else setSelection(initial.length)
        }
        // The error slot is hidden until fail() shows it.
        error = Design.para(host, "", 15f, 700).apply { visibility = android.view.View.GONE }

        val v = Design.vertical(host).apply {
            setPadding(Design.dp(host, Design.MARGIN_DP), Design.dp(host, 14f), Design.dp(host, Design.MARGIN_DP), 0)
            addView(field, Design.matchWrap())
        }
        body.addView(v)
        body.addView(error)

        footer(
            Design.pill(host, "Cancel", false) { host.closeSheet() },
            Design.pill(host, confirm, true) { submit() }
        )

        // Focus the field and raise the keyboard once it is laid out.
        field.post {
            field.requestFocus()
            host.getSystemService(InputMethodManager::class.java)?.showSoftInput(field, 0)
        }
    }

    fun fail(text: String) {
        error.text = text
        error.visibility = android.view.View.VISIBLE
    }
}
