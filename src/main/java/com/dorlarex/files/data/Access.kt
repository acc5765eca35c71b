/*
 * Checks whether the app holds all-files access and builds the settings intent that sends the user
 * to grant it for this package.
 */
package com.dorlarex.files.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings

/** All-files grant (MANAGE_EXTERNAL_STORAGE). */
object Access {
    fun allFiles(): Boolean = Environment.isExternalStorageManager()

    fun grantIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + ctx.packageName))
}
