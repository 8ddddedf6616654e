/*
 * Connects the Compose subscription card to the StorePayments owned by MainActivity. storePayments
 * unwraps context layers to reach that activity, and StoreSubscription reads price, plan, busy,
 * failed and message from it for the offer card and the buy and restore actions. With no payments,
 * a local-only panel shows instead.
 */
@file:JvmName("StorePaymentsKt")

package ir.ellaro.car

import android.content.Context
import android.content.ContextWrapper

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

/**
 * The store named in the buy, restore and install texts. The direct build sells through Myket as
 * well, since MarketConnection binds only Myket's billing service.
 */
fun storeTitle(): String = when (BuildConfig.STORE) {
    "bazaar" -> "بازار"
    "myket", "direct" -> "مایکت"
    else -> "نسخهٔ مستقیم"
}

/**
 * Recurses through base contexts, so a theme wrapper around MainActivity resolves in one step; the
 * identity check stops a wrapper that is its own base, and a non-wrapper that isn't MainActivity
 * gives null.
 */
fun Context.storePayments(): StorePayments? =
    if (this is MainActivity) storePayments
    else (this as? ContextWrapper)?.baseContext?.takeIf { it !== this }?.storePayments()

@Composable
fun StoreSubscription(onOpenSubscription: () -> Unit = {}, auth: Boolean = true) {
    val payments = LocalContext.current.storePayments()
    // Keyed on the payments instance, so prepare runs on entering composition and again only if
    // that instance changes.
    LaunchedEffect(payments) { payments?.prepare() }

    if (payments == null) {
        Panel {
            Text("اشتراک ابری در این نسخه فعال نیست", fontWeight = FontWeight.Black)
            Small("ویژگی‌های محلی همچنان در دسترس هستند.")
            StorePaymentsNotice()
        }
        return
    }

    val price = payments.price.takeIf(String::isNotBlank)
    // The spinner shows only while busy before any price arrives; a later busy refresh keeps the
    // old price visible.
    val loading = payments.busy && payments.price.isBlank()
    val message = payments.message
    val details = payments.plan
    // Buying needs both a store price and the plan's available flag.
    val offerReady = payments.price.isNotBlank() && details?.optBoolean("available") == true
    val sms = payments.plan?.optInt("sms")
    val busy = payments.busy

    // Without auth, both buy and restore open the subscription screen instead of the store flow;
    // aiDaily stays null unless the plan has that key.
    OfferCardContent(
        price = price,
        loading = loading,
        // Only failures go to the card's error line; a success message shows below it instead.
        error = if (payments.failed) message else "",
        available = offerReady,
        sms = sms,
        // The plan is the annual one ("پلاس سالانه").
        days = 365,
        busy = busy,
        button = if (auth) "خرید / تمدید با ${storeTitle()}" else "ورود برای خرید پلاس",
        onBuy = {
            if (auth) payments.purchase() else onOpenSubscription()
        },
        onRetry = payments::prepare,
        aiDaily = payments.plan
            ?.takeIf { it.has("ai_daily_limit") }
            ?.optInt("ai_daily_limit"),
    )()
    if (!payments.failed && message.isNotBlank()) Small(message)
    TextButton(
        onClick = { if (auth) payments.restore() else onOpenSubscription() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !payments.busy,
    ) { StorePaymentsRestoreButton() }
    Small("قیمت بالا از خود فروشگاه دریافت می‌شود. اشتراک به شمارهٔ موبایل شما متصل است؛ رسید خرید پس از تأیید سرور فعال می‌شود.")
}
