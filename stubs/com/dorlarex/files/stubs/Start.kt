/*
 * The launcher: starts the app under Robolectric, its host here, as a device would, then prints
 * what the screen shows and saves a picture of it. Run through Maven (see README):
 *   -Dstart.root=DIR      the folder mounted as the primary storage volume
 *   -Dstart.access=off    leave the all-files grant off
 *   -Dstart.grant=DIR     begin with DIR granted as a folder through the picker
 *   -Dstart.png=FILE      where the picture goes (target/start.png)
 */
package com.dorlarex.files.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @Test
    fun start() {
        Host.storage(File(System.getProperty("start.root") ?: "target/storage").absoluteFile)
        Host.allFiles(System.getProperty("start.access") != "off")
        val a = Host.start().get()
        System.getProperty("start.grant")?.let { dir ->
            val tree = StubDocumentsProvider.install(File(dir).absoluteFile)
            a.pickFolder()
            StubPicker.choose(a, tree)
            Host.settle()
        }
        print(Host.screen(a))
        val png = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        Host.png(a, png)
        println("Picture: $png")
    }
}
