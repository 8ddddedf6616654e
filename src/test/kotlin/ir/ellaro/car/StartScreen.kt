/*
 * Opens MainActivity under Robolectric with native graphics and waits for the start screen's text.
 * It then prints the route CarViewModel holds and every text in the semantics tree, and draws the
 * window's decor view into a PNG. AppRule has order 0, so the server address and the bound music
 * service are in place before the compose rule launches the activity.
 */
package ir.ellaro.car

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=StartScreen`): starts MainActivity beside the server
 * replacement, lets the intro end, then prints what the first screen shows and saves it as
 * target/start-screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Collects Text values depth-first: a node's own texts come before its children's, so the
     * printout follows the tree's order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test fun show() {
        // Waits up to ten seconds, which also covers the intro; if the text never appears,
        // waitUntil throws and the test fails before printing anything.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("گاراژ من").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // ViewModelProvider with the activity as owner hands back the CarViewModel already in its
        // store, so this prints the route the screen is showing.
        println("First screen (route ${compose.activity.let { androidx.lifecycle.ViewModelProvider(it)[CarViewModel::class.java] }.route.value}):")
        // Uses the unmerged tree so texts inside merged nodes such as buttons are listed one by
        // one; every root (the activity plus any popup or dialog) is walked.
        compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root -> texts(root).forEach { println("  $it") } }
        // A failed capture, such as a zero-size view or a missing target directory, only prints
        // why; the test still passes.
        runCatching {
            val view = compose.activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) }
            File("target/start-screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }.onFailure { println("No screenshot: $it") }
    }
}
