/*
 * Wraps the private "settings" preferences file: each property reads its key on every get,
 * defaulting to false or 0, and each set writes through apply(), which updates memory at once and
 * persists in the background.
 */
package com.dorlarex.files

import android.content.Context
import android.content.SharedPreferences

class Settings(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    var showHidden: Boolean
        get() = p.getBoolean("hidden", false)
        set(v) = p.edit().putBoolean("hidden", v).apply()
    var thumbnails: Boolean
        get() = p.getBoolean("thumbs", false)
        set(v) = p.edit().putBoolean("thumbs", v).apply()
    var sortBy: Int
        get() = p.getInt("sort", 0)
        set(v) = p.edit().putInt("sort", v).apply()
    var sortDescending: Boolean
        get() = p.getBoolean("desc", false)
        set(v) = p.edit().putBoolean("desc", v).apply()
}
