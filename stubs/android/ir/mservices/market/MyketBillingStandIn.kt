// Stand-in for the Myket store app's in-app billing service (IInAppBillingService v3), for runs and
// tests on this machine where no store app exists. It is not in the manifest, so by default the
// store counts as not installed and the app shows its install message. A test installs it with its
// own call (registering the package "ir.mservices.market" and the BIND intent through Robolectric's
// shadows). It answers unpaid: it prices its products, hands out a buy intent whose payment screen
// does not exist here, and owns no purchase unless a test calls grantPurchase(). Its signatures
// are not Myket's, so the server's verify refuses every receipt it gives.
package ir.mservices.market

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.android.vending.billing.IInAppBillingService
import java.util.UUID
import org.json.JSONObject

class MyketBillingStandIn : Service() {
    companion object {
        const val PACKAGE = "ir.mservices.market"
        const val BIND = "ir.mservices.market.InAppBillingService.BIND"
        // The store's result codes the app maps (MarketConnection.requireOk) plus two of its own checks.
        const val OK = 0; const val UNAVAILABLE = 3; const val ITEM_UNAVAILABLE = 4; const val ALREADY_OWNED = 7; const val NOT_OWNED = 8
    }

    /** The store's catalogue: product id -> price as the store shows it. */
    val prices = mutableMapOf("motyar_plus_yearly" to "۴۹۰٬۰۰۰ تومان")
    // Owned, unconsumed purchases: token -> (purchase JSON, signature).
    private val owned = LinkedHashMap<String, Pair<String, String>>()

    /**
     * Test hook, the only way a purchase comes to exist here: what the store's payment screen would
     * return after paying. The result carries the receipt, and the purchase stays owned until consumed.
     */
    fun grantPurchase(packageName: String, sku: String, developerPayload: String): Intent = synchronized(owned) {
        val token = UUID.randomUUID().toString()
        val data = JSONObject().put("orderId", "standin-" + token.take(8)).put("packageName", packageName).put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", token).toString()
        // Not an RSA signature by Myket's key: nothing can sign as the store here.
        val signature = "standin-unsigned-" + data.hashCode().toUInt().toString(16)
        owned[token] = data to signature
        Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature)
    }

    private val binder = object : IInAppBillingService.Stub() {
        override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = if (apiVersion == 3 && type == "inapp") OK else UNAVAILABLE

        override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
            val details = skusBundle?.getStringArrayList("ITEM_ID_LIST").orEmpty().mapNotNull { sku ->
                prices[sku]?.let { JSONObject().put("productId", sku).put("type", "inapp").put("price", it).put("title", "پلاس سالانه").toString() }
            }
            return Bundle().apply { putInt("RESPONSE_CODE", OK); putStringArrayList("DETAILS_LIST", ArrayList(details)) }
        }

        override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle = synchronized(owned) {
            val code = when {
                prices[sku] == null -> ITEM_UNAVAILABLE
                owned.values.any { JSONObject(it.first).optString("productId") == sku && JSONObject(it.first).optString("packageName") == packageName } -> ALREADY_OWNED
                else -> OK
            }
            Bundle().apply {
                putInt("RESPONSE_CODE", code)
                // The store's payment screen; nothing handles it here, so a test plays its answer.
                if (code == OK) putParcelable("BUY_INTENT", PendingIntent.getActivity(this@MyketBillingStandIn, 0,
                    Intent("$PACKAGE.PAY").setPackage(PACKAGE).putExtra("sku", sku).putExtra("developerPayload", developerPayload), PendingIntent.FLAG_IMMUTABLE))
            }
        }

        // Unlike the answer the interface describes, this one never sets INAPP_CONTINUATION_TOKEN
        // and ignores type and continuationToken, so every owned purchase of the package comes
        // back in a single page.
        override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle = synchronized(owned) {
            val mine = owned.values.filter { JSONObject(it.first).optString("packageName") == packageName }
            Bundle().apply {
                putInt("RESPONSE_CODE", OK)
                putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(mine.map { it.first }))
                putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(mine.map { it.second }))
            }
        }

        override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?) = synchronized(owned) { if (owned.remove(purchaseToken) != null) OK else NOT_OWNED }
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
