/*
 * Starts the browser payment for the plan on sale and loads that plan into Compose state held by
 * the caller; both share the loading, error and plan holders, so a refused purchase can refresh
 * what the page shows.
 */
package ir.ellaro.car

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun purchaseMembership(
        vm: CarViewModel,
        amount: Double,
        context: android.content.Context,
        scope: kotlinx.coroutines.CoroutineScope,
        loading: androidx.compose.runtime.MutableState<Boolean>,
        error: androidx.compose.runtime.MutableState<String?>,
        plan: androidx.compose.runtime.MutableState<JSONObject?>
) {
    try {
        // The price goes as whole toman, so 149000.9 is sent as 149000.
        val r =
                vm.repo.api.call(
                        "/v1/payments",
                        "POST",
                        JSONObject().put("expected_price_toman", amount.toLong())
                ) as
                        JSONObject
        // The reply's url opens through ACTION_VIEW, leaving the app for the payment.
        context.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(r.getString("url")))
        )
    } catch (err: ApiError) {
        // A 409 reloads the plan, but the launch returns at once, so the error is rethrown before
        // the new plan arrives.
        if (err.status == 409)
                loadMembership(scope, loading, error, vm, plan)
        throw err
    }
}

/**
 * Loads the plan on sale (its limits and the toman price the web payment sends back) into [plan].
 * A failure leaves the last plan and puts its message in [error].
 */
fun loadMembership(
        scope: kotlinx.coroutines.CoroutineScope,
        loading: androidx.compose.runtime.MutableState<Boolean>,
        error: androidx.compose.runtime.MutableState<String?>,
        vm: CarViewModel,
        plan: androidx.compose.runtime.MutableState<JSONObject?>
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            plan.value = vm.repo.api.call("/v1/stores/direct/plan")
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as a network message.
            throw e
        } catch (e: Exception) {
            error.value = if (e is ApiError) e.message else "دریافت مشخصات بسته انجام نشد؛ اتصال اینترنت را بررسی کنید"
        } finally { loading.value = false }
    }
}
