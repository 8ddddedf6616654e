/*
 * Wraps the market package's bound in-app billing service as suspend calls that report every
 * failure as an IllegalStateException with a user-facing message. connect binds, waits for the
 * binder and checks billing support, storing the result in the shared service and connection
 * fields. details, intent, owned and consume then call that service on the IO dispatcher, and each
 * throws if connect has not succeeded first. requireOk turns a store response code into an error.
 * close sets a one-way flag that blocks later connects and releases the binding.
 */
package ir.ellaro.car

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import com.android.vending.billing.IInAppBillingService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class MarketConnection(private val context: Context) {
    private var service: IInAppBillingService? = null
    private var connection: ServiceConnection? = null
    private val market = "ir.mservices.market"
    private val action = "ir.mservices.market.InAppBillingService.BIND"
    private var closed = false

    /**
     * Runs on the main dispatcher, the thread where ServiceConnection callbacks arrive, so service
     * and connection are changed from one thread.
     */
    suspend fun connect() = withContext(Dispatchers.Main) {
        check(!closed) { "دوباره صفحهٔ حساب را باز کنید" }
        // An existing binding returns early without rechecking billing support.
        if (service != null) return@withContext
        try {
            // getPackageInfo throws when the package is missing, and any exception here becomes
            // the install-or-update message.
            context.packageManager.getPackageInfo(market, 0)
        } catch (_: Exception) {
            error("ابتدا ${storeTitle()} را نصب یا به‌روز کنید و وارد حساب فروشگاه شوید")
        }
        // A binding kept after onServiceDisconnected is released here, before it is replaced.
        disconnect()
        try {
            // On timeout the cancellation handler unbinds, and the catch below unbinds again; that
            // second call only clears fields that are already null.
            withTimeout(12_000) {
                suspendCancellableCoroutine<Unit> { cont ->
                    val next = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                            // Ignores callbacks that arrive after close, timeout or an earlier
                            // resume, so a dead attempt cannot set service.
                            if (closed || !cont.isActive) return
                            service = IInAppBillingService.Stub.asInterface(binder)
                            cont.resume(Unit)
                        }
                        // Only service is cleared, while connection stays registered until the
                        // next disconnect.
                        override fun onServiceDisconnected(name: ComponentName) { service = null }
                        override fun onNullBinding(name: ComponentName) {
                            if (cont.isActive) cont.resumeWithException(IllegalStateException("فروشگاه آمادهٔ پرداخت نیست"))
                        }
                        override fun onBindingDied(name: ComponentName) {
                            service = null
                            if (cont.isActive) cont.resumeWithException(IllegalStateException("ارتباط فروشگاه قطع شد"))
                        }
                    }
                    connection = next
                    // A false return and a thrown exception from bindService are both treated as a
                    // failed bind and fail the wait at once.
                    val started = try {
                        context.bindService(Intent(action).setPackage(market), next, Context.BIND_AUTO_CREATE)
                    } catch (_: Exception) {
                        false
                    }
                    if (!started) {
                        connection = null
                        cont.resumeWithException(IllegalStateException("اتصال به فروشگاه برقرار نشد؛ فروشگاه را به‌روز کنید"))
                    }
                    cont.invokeOnCancellation { disconnect() }
                }
            }
        } catch (_: TimeoutCancellationException) {
            disconnect()
            error("فروشگاه پاسخ نداد؛ دوباره تلاش کنید")
        }
        // If the service was lost meanwhile, the call yields null, which also fails the check
        // below and unbinds.
        val supported = withContext(Dispatchers.IO) {
            service?.isBillingSupported(3, context.packageName, "inapp")
        }
        if (supported != 0) {
            disconnect()
            error("پرداخت فروشگاه آماده نیست؛ وارد حساب فروشگاه شوید")
        }
    }

    suspend fun details(sku: String): JSONObject = withContext(Dispatchers.IO) {
        val active = service ?: error("ارتباط فروشگاه برقرار نیست")
        val request = Bundle().apply { putStringArrayList("ITEM_ID_LIST", arrayListOf(sku)) }
        val result = active.getSkuDetails(3, context.packageName, "inapp", request)
        requireOk(result ?: error("ارتباط فروشگاه برقرار نیست"))
        // Keeps only the entry whose productId equals the requested sku. A matching entry with a
        // blank price is still rejected.
        val detail = result.getStringArrayList("DETAILS_LIST")
            ?.map(::JSONObject)
            ?.firstOrNull { it.optString("productId") == sku }
            ?: error("محصول سالانه در فروشگاه تعریف یا فعال نشده است")
        if (detail.optString("price").isBlank()) error("قیمت محصول از فروشگاه دریافت نشد")
        detail
    }

    /**
     * The payload is passed unchanged to the store with the buy request.
     */
    suspend fun intent(sku: String, payload: String): PendingIntent = withContext(Dispatchers.IO) {
        val active = service ?: error("ارتباط فروشگاه برقرار نیست")
        val result = active.getBuyIntent(3, context.packageName, sku, "inapp", payload)
            ?: error("ارتباط فروشگاه برقرار نیست")
        requireOk(result)
        result.getParcelable<Parcelable>("BUY_INTENT") as? PendingIntent
            ?: error("فروشگاه صفحهٔ پرداخت معتبر نداد")
    }

    /**
     * Pages through purchases by continuation token and pairs each purchase data string with the
     * signature at the same index.
     */
    suspend fun owned(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val rows = mutableListOf<Pair<String, String>>()
        val tokens = mutableSetOf<String>()
        var token: String? = null
        do {
            val active = service ?: error("ارتباط فروشگاه برقرار نیست")
            val owned = active.getPurchases(3, context.packageName, "inapp", token)
                ?: error("ارتباط فروشگاه برقرار نیست")
            requireOk(owned)
            val data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                ?: error("فهرست خرید معتبر نیست")
            val signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")
                ?: error("امضای خرید دریافت نشد")
            // Caps the total at 200 rows across pages: for example, 150 rows and then 60 more
            // gives 210 and fails, before anything from the second page is added.
            if (data.size != signatures.size || rows.size + data.size > 200) {
                error("فهرست خرید قابل بررسی نیست")
            }
            rows += data.zip(signatures)
            token = owned.getString("INAPP_CONTINUATION_TOKEN")?.takeIf(String::isNotBlank)
            // A token that was already seen means the pages would loop, so it is rejected instead
            // of repeating the fetch.
            if (token != null && !tokens.add(token.orEmpty())) {
                error("صفحه‌بندی خرید نامعتبر است")
            }
        } while (token != null)
        rows
    }

    suspend fun consume(token: String) {
        withContext(Dispatchers.IO) {
            val code = service?.consumePurchase(3, context.packageName, token)
            // Codes 0 and 8 both count as done. With no service, code is null and the call fails.
            if (code != 0 && code != 8) {
                error("اشتراک فعال شد؛ تکمیل رسید فروشگاه نیاز به بازیابی خرید دارد")
            }
        }
    }

    private fun requireOk(bundle: Bundle) {
        // A missing or non-numeric RESPONSE_CODE counts as success. For example, 7 asks for a
        // restore, and 3 gives the generic message ending in (3).
        val code = (bundle.get("RESPONSE_CODE") as? Number)?.toInt() ?: 0
        if (code == 0) return
        val message = when (code) {
            1 -> "پرداخت لغو شد"
            4 -> "محصول در فروشگاه در دسترس نیست"
            7 -> "خرید ناتمام موجود است؛ بازیابی خرید را بزنید"
            else -> "فروشگاه پاسخ موفق نداد ($code)"
        }
        error(message)
    }

    private fun disconnect() {
        service = null
        // unbindService may throw for a connection that is no longer registered, so that error is
        // swallowed.
        connection?.let { current -> runCatching { context.unbindService(current) } }
        connection = null
    }

    /**
     * Cannot be undone: the closed flag makes connect throw and makes onServiceConnected ignore a
     * late binder.
     */
    fun close() {
        closed = true
        disconnect()
    }
}
