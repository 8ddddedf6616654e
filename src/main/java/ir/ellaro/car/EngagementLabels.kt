package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels of the startup-message buttons (Engagement.kt). Both capture nothing and are stored once,
 * so every use gets the same instance. The RowScope receiver fits them to a button's content slot.
 */
internal val EngagementCloseLabel: @Composable() (RowScope.() -> Unit) =
    @Composable
    { Text("\u0628\u0633\u062a\u0646") }
internal val EngagementResetLabel: @Composable() (RowScope.() -> Unit) =
    @Composable
    { Text("\u0646\u0645\u0627\u06cc\u0634 \u062f\u0648\u0628\u0627\u0631\u0647\u0654 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0622\u063a\u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647") }
