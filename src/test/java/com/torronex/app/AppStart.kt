/*
 * A single Robolectric test that starts the app against the backend from StandInRule. It prints
 * every text and content description in the first screen's semantics tree, then draws the
 * activity's window into a PNG file.
 */
package com.torronex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (see README): starts the backend stand-in, points Settings at it, launches
 * MainActivity under Robolectric, prints the texts of the first screen and writes a screenshot to
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val standIn = StandInRule()
    private val compose = mainRule()

    /**
     * outerRule(standIn).around(compose) starts the backend before the activity is launched and
     * stops it only after the activity rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        println("Backend stand-in: ${standIn.server.origin}")
        // The matcher accepts every node, so each text and image description on screen is printed
        // once for each node that carries it.
        compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [image] $it") }
        }
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        val root = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, into a bitmap sized to the decor view.
        compose.runOnUiThread { root.draw(Canvas(shot)) }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
