package com.selnonex.piada

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app in Robolectric from its manifest with the backend
 * replacement, applies the actions in -Dactions (comma-separated), prints the screen and saves
 * target/screen.png. Left out of the plain test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        System.getProperty("actions").orEmpty().split(",").filter { it.isNotBlank() }.forEach {
            println("> $it")
            app.run(it.trim())
        }
        println(app.screen())
        runCatching { app.savePng(File("target/screen.png")) }.onFailure { println("no PNG: $it") }
    }
}
