/*
 * Launches MainActivity under Robolectric after AppRule, skips the first-start tour and checks
 * that the bottom dock's tabs and a home shortcut change the route held by CarViewModel. Text
 * waits run on the compose clock for up to 10 seconds, and tabs are found by their label together
 * with Role.Tab.
 */
package ir.ellaro.car

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * With order 0, AppRule wraps the compose rule, so its setup runs before MainActivity is
     * launched.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider scoped to the activity returns the same CarViewModel instance the screens
     * use, so its route reflects what is on screen.
     */
    private fun vm() = ViewModelProvider(compose.activity)[CarViewModel::class.java]

    /**
     * Polls the semantics tree until a node containing the text appears; substring matching lets a
     * label inside a longer line count.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requiring Role.Tab keeps the click off other nodes that show the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** The intro ends by itself; the first start offers the tour, which can be skipped to home. */
    private fun startHome() {
        awaitText("فعلاً وارد خانه می‌شم")
        compose.onNodeWithText("فعلاً وارد خانه می‌شم").performClick()
        awaitText("گاراژ من")
    }

    @Test fun startsOnHomeAndTheDockSwitchesTabs() {
        startHome()
        assertEquals("home", vm().route.value)
        tab("حساب")
        awaitText("حساب و داده")
        assertEquals("account", vm().route.value)
        tab("دستیار")
        // This tab has no text to wait for, so the test waits for idle before it reads the route.
        compose.waitForIdle()
        assertEquals("assistant", vm().route.value)
        tab("رادیو")
        awaitText("پخش با بستن پنل ادامه دارد")
    }

    @Test fun aHomeRouteOpensItsScreen() {
        startHome()
        // The label sits inside a merged clickable node, so only the unmerged tree exposes it as
        // its own node.
        compose.onNodeWithText("معرفی خودرو", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertEquals("vehicle-new", vm().route.value)
    }
}
