/*
 * The mounted storage volumes, as StorageManager reports them, and the path policy over them.
 */
package com.dorlarex.files.data

import android.content.Context
import android.os.storage.StorageManager
import com.dorlarex.files.core.PathPolicy
import java.nio.file.Path

object Volumes {
    /** Every mounted volume, the primary one first. */
    fun list(ctx: Context): List<Volume> {
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        return sm.storageVolumes.mapNotNull { v ->
            // The directory is null unless the volume is mounted.
            val dir = v.directory ?: return@mapNotNull null
            Volume(
                id = if (v.isPrimary) "primary" else v.uuid ?: dir.name,
                root = dir,
                label = v.getDescription(ctx),
                primary = v.isPrimary,
            )
        }.sortedByDescending { it.primary }
    }

    /** The volume whose root holds [path], the deepest when roots nest. */
    fun of(ctx: Context, path: Path): Volume? {
        val p = path.toAbsolutePath().normalize()
        return list(ctx).filter { p.startsWith(it.root.toPath().toAbsolutePath().normalize()) }
            .maxByOrNull { it.root.toPath().nameCount }
    }

    /** The policy every local operation goes through: the volumes' roots. */
    fun policy(ctx: Context): PathPolicy = PathPolicy(list(ctx).map { it.root.toPath() })
}
