package com.dorlarex.files.ui

import com.dorlarex.files.App
import com.dorlarex.files.UiTest
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest : UiTest() {
    @Test fun locations() {
        java.io.File(root, "Download").mkdir()
        val a = start()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val rows = Host.rows(a)
        assertTrue(rows.toString(), rows[0].matches(Regex("Internal storage \\| .+ free of .+")))
        assertEquals(listOf("Download | Internal storage", "Recent | Opened here"), rows.subList(1, 3))
        a.tap("Download")
        assertEquals("Download", a.page().title)
    }
}
