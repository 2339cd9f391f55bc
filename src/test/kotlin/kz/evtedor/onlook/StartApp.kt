package kz.evtedor.onlook

import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the backend stand-in, then the app launched under Robolectric; prints the
 * screen the splash routes to, with its texts, and saves it as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @After fun tearDown() { stopKoin() }

    @Test
    fun start() {
        val harness = AppHarness(Integer.getInteger("onlook.port", 0))
        println("Backend stand-in at ${harness.backend.baseUrl()}")
        harness.launch()
        harness.waitUntil { harness.screen() != null && harness.screen()!!.javaClass.simpleName != "SplashFragment" }
        harness.waitUntil(1000) { false }
        val file = File("target/screens/start.png")
        harness.shot(file)
        println("Screen: ${harness.screen()?.javaClass?.simpleName}")
        harness.texts().forEach { println("  $it") }
        println("Saved ${file.absolutePath}")
        harness.close()
    }
}
