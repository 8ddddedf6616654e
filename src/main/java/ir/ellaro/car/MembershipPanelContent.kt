package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payment
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

@Composable
fun ColumnScope.MembershipPanelContent(p: JSONObject) {
    Heading("پلاس چه فرقی دارد؟")
    // optInt yields 0 for a missing key, so absent limits show as zero instead of failing.
    Text("دستیار رایگان: روزانه تا ${fa(p.optInt("free_ai_daily_limit"))} درخواست")
    Text("دستیار پلاس: روزانه تا ${fa(p.optInt("ai_daily_limit"))} درخواست")
    Small("راهنمای چراغ‌ها، اقدام‌های اولیهٔ مشکل خودرو و خوشامد، رایگان می‌مانند. اعتبار پلاس و سهمیهٔ پیامک را قبل از خرید بررسی کن.")
}

/**
 * The "membership" page: the store offer with restore, what Plus changes, and the web payment with
 * its recheck for a payment made in the browser.
 */
@Composable
fun MembershipScreen(vm: CarViewModel, user: JSONObject) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val plan = remember { mutableStateOf<JSONObject?>(null) }
    // Buying and restoring need an account; without one the buttons open the login.
    val auth = user.optString("id").isNotBlank()
    LaunchedEffect(Unit) { loadMembership(scope, loading, error, vm, plan) }
    Page {
        RoadHeader("اشتراک پلاس", "قیمت واقعی، مزایا و سهمیه‌های بسته", RoadScene.PLUS)
        StoreSubscription({ vm.showLogin() }, auth)
        plan.value?.let { p -> Panel { MembershipPanelContent(p) } }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Small(it) }
        // The web payment sends the toman price it showed; a plan without one offers no web payment.
        val toman = plan.value?.optDouble("price_toman")?.takeIf { it > 0 }
        if (toman != null) Panel {
            Heading("پرداخت اینترنتی")
            Small("پرداخت در مرورگر انجام می‌شود؛ پس از بازگشت، پرداخت را بررسی کن تا بسته فعال شود.")
            Primary("پرداخت ${fa(toman.toLong())} تومان", Icons.Rounded.Payment, !vm.busy) {
                if (!auth) vm.showLogin() else vm.run { purchaseMembership(vm, toman, context, scope, loading, error, plan) }
            }
            OutlinedButton({ vm.run { recheckPayment(vm) } }, Modifier.fillMaxWidth(), enabled = auth && !vm.busy, content = CheckPaymentLabel)
        }
    }
}
