package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$EngagementKt` {
    /**
     * Both lambdas capture nothing and are stored once, so each getter always returns the same
     * instance. The RowScope receiver fits them to a button's content slot.
     */
    private val lambda_1457962202: @Composable() (RowScope.() -> Unit) =
        @Composable
        { Text("\u0628\u0633\u062a\u0646") }
    private val lambda_1222595916: @Composable() (RowScope.() -> Unit) =
        @Composable
        { Text("\u0646\u0645\u0627\u06cc\u0634 \u062f\u0648\u0628\u0627\u0631\u0647\u0654 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0622\u063a\u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647") }

    fun `getLambda$_1222595916$app_directRelease`(): @Composable() (RowScope.() -> Unit) = lambda_1222595916

    fun `getLambda$1457962202$app_directRelease`(): @Composable() (RowScope.() -> Unit) = lambda_1457962202
}
