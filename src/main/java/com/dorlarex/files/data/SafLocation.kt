package com.dorlarex.files.data

import android.net.Uri

/** A SAF tree with its display label and provider. */
data class SafLocation(val tree: Uri, val label: String, val provider: String)
