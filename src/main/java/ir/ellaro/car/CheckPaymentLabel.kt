package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the outlined button that checks a payment and activates it.
internal val CheckPaymentLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
        // Text sets no style here, so its font and colour come from the enclosing composition
        // locals.
        Text("\u067e\u0631\u062f\u0627\u062e\u062a \u06a9\u0631\u062f\u0645\u061b \u0628\u0631\u0631\u0633\u06cc \u0648 \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc")
    }
