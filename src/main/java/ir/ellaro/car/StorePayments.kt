/*
 * Runs a one-product in-app purchase through a store connection and a backend API, and exposes the
 * progress as Compose state for the UI. prepare loads the plan and the store price. purchase
 * creates a server order and launches the store's purchase screen. The launcher callback then
 * saves the receipt, has the server verify it, consumes it and refreshes the repository. Every
 * public action goes through operation, which lets only one run at a time. Receipts stay in
 * private SharedPreferences until verification and consumption succeed, so restore can retry them
 * later.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class StorePayments(private val activity: ComponentActivity, private val repo: Repository) {
    private val client = MarketConnection(activity.applicationContext)
    /**
     * Holds receipts keyed by key(data), each as JSON with data and signature. An entry is removed
     * only after the server accepts it and the store consumes it.
     */
    private val pending = activity.getSharedPreferences("market-pending-direct", Context.MODE_PRIVATE)
    /**
     * True from just before the store screen launches until its result arrives. operation's
     * finally copies it into busy, so the UI stays busy while the store screen is open.
     */
    private var awaitingResult = false
    var plan by mutableStateOf<JSONObject?>(null)
        private set
    var price by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    /** True when message holds the failure of the last operation rather than a result. */
    var failed by mutableStateOf(false)
        private set
    /**
     * Set by prepare from the plan. purchase refuses to run while it is blank.
     */
    private var sku = ""

    /**
     * Registered in the constructor, because the Activity Result API requires registration before
     * the activity reaches STARTED. So this class must be created during activity setup.
     */
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        awaitingResult = false
        // busy must be cleared here, or the operation call below would hit its busy guard and do
        // nothing.
        busy = false
        val data = result.data?.getStringExtra("INAPP_PURCHASE_DATA")
        val signature = result.data?.getStringExtra("INAPP_DATA_SIGNATURE")
        if (result.resultCode == Activity.RESULT_OK && !data.isNullOrBlank() && !signature.isNullOrBlank()) {
            operation {
                // The receipt is saved before connecting or verifying, so if either fails, restore
                // can still find it.
                save(data, signature)
                client.connect()
                verifyAndConsume(data, signature)
                repo.refresh()
                message = "بستهٔ سالانه فعال شد"
            }
        } else {
            busy = false
            message = if (result.resultCode == Activity.RESULT_CANCELED)
                "پرداخت لغو شد. اگر مبلغ کسر شده، بازیابی خرید را بزنید."
            else "نتیجهٔ خرید کامل دریافت نشد؛ بازیابی خرید را بزنید"
        }
    }

    private fun operation(block: suspend () -> Unit) {
        // A call made while another is running is dropped silently, not queued.
        if (busy) return
        busy = true; message = ""; failed = false
        activity.lifecycleScope.launch {
            // Cancellation is rethrown so that a cancelled scope is not shown as a failure
            // message.
            try { block() } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed = true
                // ApiError text is shown whole. Other messages are cut to 200 characters, and a
                // null message gets a fixed fallback.
                message = if (e is ApiError) e.message.orEmpty()
                else e.message?.take(200) ?: "ارتباط انجام نشد؛ دوباره تلاش کنید"
            } finally { busy = awaitingResult }
        }
    }

    fun prepare() = operation {
        val item = try {
            repo.api.call("/v1/stores/direct/plan")
        } catch (e: ApiError) {
            // Only a 404 is turned into its own message; any other ApiError passes through
            // unchanged.
            if (e.status == 404) error("ابتدا نسخهٔ فروشگاهی سرور را به‌روز کنید")
            else throw e
        }
        plan = item
        sku = item.getString("sku")
        // plan and sku are kept even when the plan is unavailable, but price is not refreshed in
        // that case.
        if (!item.optBoolean("available")) error("فروش این نسخه هنوز در پنل مدیریت فعال نشده است")
        client.connect()
        price = client.details(sku).getString("price")
    }

    fun purchase() = operation {
        val user = repo.user.value
        if (user.optString("id").isBlank()) error("ابتدا با شمارهٔ موبایل وارد حساب شوید")
        if (price.isBlank() || sku.isBlank()) error("ابتدا قیمت فروشگاه را دریافت کنید")
        client.connect()
        // Earlier unconsumed receipts are settled first. If any of them fails, the exception stops
        // the action before a new order is created.
        recover()
        val order = repo.api.call("/v1/stores/direct/orders", "POST")
        // The server order must match the prepared sku and this app's package, or the purchase is
        // stopped.
        if (order.getString("sku") != sku || order.getString("package") != activity.packageName)
            error("مشخصات محصول تغییر کرده؛ قیمت را دوباره دریافت کنید")
        val intent = client.intent(sku, order.getString("developer_payload"))
        // Set before launching so the finally in operation keeps busy true. It is reset if the
        // launch throws, so busy clears again.
        awaitingResult = true
        try { launcher.launch(IntentSenderRequest.Builder(intent).build()) } catch (e: Exception) {
            awaitingResult = false
            throw e
        }
    }

    fun restore() = operation {
        val user = repo.user.value
        if (user.optString("id").isBlank()) error("با شمارهٔ زمان خرید وارد حساب شوید")
        client.connect()
        val checked = recover()
        repo.refresh()
        // This line is reached only if every receipt verified; checked counts those receipts.
        message = if (checked > 0) "خرید بررسی و اشتراک به‌روز شد"
        else "خرید ناتمامی در حساب فعلی فروشگاه پیدا نشد؛ اشتراک‌های فعال با شمارهٔ موبایل بازیابی می‌شوند"
    }

    private fun token(data: String): String {
        val json = JSONObject(data)
        // Uses purchaseToken, or token when purchaseToken is blank. getString throws if neither is
        // present.
        return json.optString("purchaseToken").ifBlank { json.getString("token") }
    }

    /**
     * Lowercase hex SHA-256 of the data bytes, 64 characters long, so the same receipt always maps
     * to the same entry.
     */
    private fun key(data: String): String = MessageDigest.getInstance("SHA-256")
        .digest(data.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * commit writes synchronously and returns false on failure, which is turned into an error
     * here.
     */
    private fun save(data: String, signature: String) {
        val saved = pending.edit()
            .putString(key(data), JSONObject().put("data", data).put("signature", signature).toString())
            .commit()
        if (!saved) error("ذخیرهٔ رسید روی گوشی انجام نشد؛ بازیابی خرید را بزنید")
    }

    private suspend fun verifyAndConsume(data: String, signature: String) {
        val verified = repo.api.call("/v1/stores/direct/verify", "POST",
            JSONObject().put("data", data).put("signature", signature))
        // Both flags must be true. Otherwise the receipt stays pending and the store purchase is
        // not consumed.
        if (!verified.optBoolean("ok") || !verified.optBoolean("consume"))
            error("خرید هنوز تأیید نشده؛ دوباره پرداخت نکنید")
        client.consume(token(data))
        // Removed only after consume returns; if consume throws, the receipt can be retried.
        pending.edit().remove(key(data)).commit()
    }

    // Gathers locally saved receipts and this app's owned store purchases, then verifies and consumes each one.
    private suspend fun recover(): Int {
        // Keying by hash merges a local copy and a store copy of the same receipt into one entry.
        val receipts = linkedMapOf<String, Pair<String, String>>()
        pending.all.values.forEach {
            val obj = JSONObject(it as String)
            receipts[key(obj.getString("data"))] = obj.getString("data") to
                obj.getString("signature")
        }
        client.owned().forEach { (data, signature) ->
            val obj = JSONObject(data)
            val payload = obj.optString("developerPayload")
            val payloadUuid = runCatching { UUID.fromString(payload) }.isSuccess
            // Only purchases for this package whose developerPayload parses as a UUID are taken.
            if (obj.optString("packageName") == activity.packageName && payloadUuid) {
                save(data, signature)
                receipts[key(data)] = data to signature
            }
        }
        // Receipts are verified one at a time. The first failure throws and skips the rest, while
        // the ones already done are removed from pending.
        receipts.values.forEach { (data, signature) -> verifyAndConsume(data, signature) }
        return receipts.size
    }

    /**
     * Delegates to the store connection's close.
     */
    fun close() = client.close()
}
