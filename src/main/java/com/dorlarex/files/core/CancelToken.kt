/*
 * A one-way cancel flag shared between threads; once set, it never clears.
 */
package com.dorlarex.files.core

import java.util.concurrent.atomic.AtomicBoolean

class CancelToken {
    private val flag = AtomicBoolean(false)
    fun cancel() = flag.set(true)
    val cancelled get() = flag.get()
}
