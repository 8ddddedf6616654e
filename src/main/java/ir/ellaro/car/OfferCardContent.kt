/*
 * Draws the annual plan's offer card from values passed to the constructor; invoke() lays them out
 * top to bottom as a title row with a day-count pill, a price area, the benefits, an optional
 * error line, a notice when sales are off, the buy button and a retry button. The card keeps no
 * state of its own and reports taps only through onBuy and onRetry, so the caller has to build it
 * again with new values to change what it shows.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OfferCardContent(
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
            // Only one branch shows: while loading is true, neither a price nor the no-price text
            // appears, even if price holds a value.
            if (loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Small("در حال دریافت قیمت واقعی…")
            } else if (price.isNullOrBlank()) {
                Text("قیمت هنوز دریافت نشده", color = muted)
            } else {
                // Kotlin smart-casts price to non-null here, since isNullOrBlank returned false.
                Text(
                    price,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = ink
                )
            }
            PlanBenefits(sms, days, aiDaily)
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // Shows only once loading ends and no error is set, so it never appears beside the
            // error line; loading=false, available=false, error="" shows it.
            if (!loading && !available && error.isBlank()) {
                Small("فروش این بسته فعلاً فعال نیست.")
            }
            // While busy the label changes and the button is disabled; it is enabled only when
            // available, not loading and not busy.
            Primary(
                text = if (busy) "در حال بررسی…" else button,
                icon = Icons.Rounded.ShoppingBag,
                enabled = available && !loading && !busy,
                onClick = onBuy
            )
            // Shown after loading when there is an error or no price, for example loading=false,
            // price="", error=""; it stays visible but disabled while busy.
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

/** A small rounded tag beside the plan's title. */
@Composable
private fun LabelPill(label: String) {
    // A corner size of 50 percent gives the pill fully rounded ends at any height.
    Surface(shape = RoundedCornerShape(50), color = accentSoft, contentColor = accent) {
        Text(label, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** What the plan gives; a quota the plan does not state (null) gets no line. */
@Composable
private fun PlanBenefits(sms: Int?, days: Int, aiDaily: Int?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // This line always shows and uses the same days value as the title pill.
        Text("اعتبار ${fa(days)} روزه از روز فعال‌سازی", color = ink)
        // Repository.sync pushes the user's own records only for premium accounts.
        Text("پشتیبان و همگام‌سازی ابری سوابق", color = ink)
        sms?.let { Text("${fa(it)} پیامک یادآوری", color = ink) }
        aiDaily?.let { Text("دستیار هوشمند: روزانه تا ${fa(it)} درخواست", color = ink) }
    }
}
