// The start (README: ./build.sh test -Pstart), not a test: the host's part of running the app here. It starts the
// stand-in server, points the app's server_url setting at it (TestBeltaraApp lets the media3 controller reach
// PlaybackService), launches MainActivity, prints the texts of the screen shown and, where Robolectric's native
// graphics load, keeps a PNG of it under target/screens/.
package com.beltara.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xxhdpi")
class StartApp {
    // The screens' coroutines resume on the main thread, as on a device (navigation asks for it).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun start() {
        val server = StubServer().start()
        println("stand-in server: ${server.baseUrl}")
        val app = ApplicationProvider.getApplicationContext<BeltaraApp>()
        runBlocking { app.container.settings.setServerUrl(server.baseUrl) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The screen animates without end, so wait for its texts rather than for idle.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("搜索声音、故事、冥想").fetchSemanticsNodes().isNotEmpty() }
            println("== screen texts ==")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    n.children.forEach(::walk)
                }
                walk(root)
            }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { a ->
                val decor = a.window.decorView
                val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bmp))
                val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
                val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB)
                img.setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width)
                val f = File("target/screens/start.png").apply { parentFile.mkdirs() }
                ImageIO.write(img, "png", f)
                println("screenshot: ${f.absolutePath}")
            }
        }
        server.stop()
    }
}
