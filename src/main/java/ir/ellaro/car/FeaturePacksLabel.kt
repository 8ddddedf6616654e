package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the outlined button that opens the user's feature packs.
internal val FeaturePacksLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
        // The RowScope receiver restricts this label to row content slots such as a button's.
        Text("\u0628\u0633\u062a\u0647\u200c\u0647\u0627\u06cc \u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u0645\u0646")
    }
