package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pure view of the offer card: all state comes in through the constructor, and the buy and retry
 * actions are handed back through the callbacks.
 */
private class OfferCardContent(
    private val loading: Boolean,
    private val price: String?,
    private val sms: Int?,
    private val days: Int,
    private val aiDaily: Int?,
    private val error: String,
    private val available: Boolean,
    private val busy: Boolean,
    private val button: String,
    private val onBuy: () -> Unit,
    private val onRetry: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(17.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "پلاس سالانه",
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                LabelPill(
                    label = "${fa(days)} روز"
                )
            }
            // Loading wins over any price already passed in. A blank price is treated the same as
            // null.
            if (loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Small("در حال دریافت قیمت واقعی…")
            } else if (price.isNullOrBlank()) {
                Text("قیمت هنوز دریافت نشده", color = muted)
            } else {
                Text(
                    price,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = ink
                )
            }
            // Benefits show in every state, because they depend only on sms, days and aiDaily.
            PlanBenefits(sms, days, aiDaily)
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // This notice shows only when there is no error, so an unavailable plan never shows
            // two messages at once.
            if (!loading && !available && error.isBlank()) {
                Small("فروش این بسته فعلاً فعال نیست.")
            }
            // Buying needs a plan that is available, loaded and not busy. While busy, the progress
            // label replaces the button text.
            Primary(
                text = if (busy) "در حال بررسی…" else button,
                icon = Icons.Rounded.ShoppingBag,
                enabled = available && !loading && !busy,
                onClick = onBuy
            )
            // Retry appears once loading ends with an error or no price. It is disabled while busy
            // so it cannot run during a purchase check.
            if (!loading && (error.isNotBlank() || price.isNullOrBlank())) {
                TextButton(
                    onClick = onRetry,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("دریافت دوباره قیمت") }
            }
        }
    }
}
