package com.dorlarex.files.core

import java.util.HashMap
import java.util.LinkedHashMap

/**
 * A real folder view over a flat zip list: synthesized folders, a root "folder", and
 * case-insensitive lookup.
 */
class ZipTree(entries: List<ZipItem>) {

    data class Node(val name: String, val path: String, val isDir: Boolean, val size: Long, val modified: Long, val item: ZipItem?)

    private val children = HashMap<String, LinkedHashMap<String, Node>>()

    init {
        for (e in entries) {
            val parts = e.name.trimEnd('/').split('/')
            var parent = ""
            var acc = ""
            parts.forEachIndexed { i, part ->
                acc = if (acc.isEmpty()) part else "$acc/$part"
                val last = i == parts.size - 1
                val byCi = children.getOrPut(parent.lowercase()) { LinkedHashMap() }
                if (last) {
                    byCi[part.lowercase()] = Node(part, acc, e.isDir, e.size, e.modified, e)
                } else {
                    // synthesize a folder for a parent that has no explicit entry
                    byCi.getOrPut(part.lowercase()) { Node(part, acc, true, 0, 0, null) }
                }
                parent = acc
            }
        }
    }

    fun list(folder: String): List<Node> =
        children[folder.trimEnd('/').lowercase()]?.values?.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() })) ?: emptyList()
}
