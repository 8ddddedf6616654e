// Stand-in for the app's server, for runs and tests on this machine: the account endpoints. Family
// sharing (invite codes, members, join), the Myket plan and orders, web payments and the startup
// messages with the heartbeat. State lives in memory. No payment or store receipt is ever
// confirmed here: there is no gateway and no store key, so every account stays unpaid.
package ir.ellaro.car.stub

import java.security.SecureRandom
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

internal class Invite(val vehicleId: String, val expiresAt: Long)
internal class Payment(val id: String, val userId: String, val amount: Long)

internal class AccountState {
    val invites = HashMap<String, Invite>()
    /** Vehicle id -> ids of the users it is shared with (the owner is not listed). */
    val members = HashMap<String, MutableSet<String>>()
    /** Developer payload -> id of the user who opened the store order. */
    val orders = HashMap<String, String>()
    val payments = mutableListOf<Payment>()
    /** Test hook: the startup messages GET /v1/app/bootstrap serves; none by default. */
    val announcements = CopyOnWriteArrayList<JSONObject>()
    /** Installation id -> its last heartbeat (proof, version, at) and how many it sent; read back by tests. */
    val heartbeats = ConcurrentHashMap<String, JSONObject>()
}

// Per server, so a test's server never shares state with another one.
private val states = WeakHashMap<StubServer, AccountState>()
internal val StubServer.account: AccountState get() = synchronized(states) { states.getOrPut(this) { AccountState() } }

private const val SKU = "motyar_plus_yearly"
private const val APP_PACKAGE = "ir.ellaro.car"
private const val PRICE_TOMAN = 490_000L
private const val SMS_QUOTA = 120
private const val INVITE_HOURS = 24
// No 0/O or 1/I, so a code read aloud or typed from a photo stays unambiguous.
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val random = SecureRandom()

/** Whether [user] owns the car [vehicleId] or was invited to it; used by canSee/canWrite. */
internal fun StubServer.sharesVehicle(user: User, vehicleId: String) =
    docs[vehicleId]?.ownerId == user.id || account.members[vehicleId]?.contains(user.id) == true

private fun StubServer.ownedCar(c: StubServer.Call): Doc {
    val car = docs[c.path(1)]?.takeIf { it.kind == "car" && !it.deleted && canSee(c.user, it) } ?: fail(404, "این خودرو روی سرور پیدا نشد؛ ابتدا همگام‌سازی کنید")
    if (car.ownerId != c.user.id) fail(403, "مدیریت اعضا فقط با مالک خودرو است")
    return car
}

internal fun StubServer.accountRoutes() {
    val s = account
    fun plan() = JSONObject().put("sku", SKU).put("available", true).put("sms", SMS_QUOTA).put("price_toman", PRICE_TOMAN)
        .put("ai_daily_limit", StubServer.PREMIUM_AI_DAILY).put("free_ai_daily_limit", StubServer.FREE_AI_DAILY)

    // Family: the owner of a synced car invites with a one-time 12-character code.
    route("POST", "/v1/vehicles/([^/]+)/invite") { c ->
        val car = ownedCar(c)
        if (!c.user.premium) fail(403, "ساخت دعوت به بستهٔ پلاس فعال نیاز دارد")
        val code = (1..12).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        s.invites[code] = Invite(car.id, clock() + INVITE_HOURS * 3_600_000L)
        JSONObject().put("code", code).put("expires_in", INVITE_HOURS * 3600)
    }
    route("GET", "/v1/vehicles/([^/]+)/members") { c ->
        val car = ownedCar(c)
        JSONArray(s.members[car.id].orEmpty().mapNotNull { users[it] }.map { JSONObject().put("id", it.id).put("phone", it.phone).put("name", it.name) })
    }
    route("DELETE", "/v1/vehicles/([^/]+)/members/([^/]+)") { c ->
        val car = ownedCar(c)
        if (s.members[car.id]?.remove(c.path(2)) != true) fail(404, "این عضو در فهرست خودرو نیست")
        JSONObject().put("ok", true)
    }
    route("POST", "/v1/vehicles/join") { c ->
        val code = c.body.optString("code").trim().uppercase()
        val invite = s.invites[code]?.takeIf { clock() < it.expiresAt } ?: fail(404, "کد دعوت معتبر نیست یا منقضی شده")
        if (docs[invite.vehicleId]?.ownerId == c.user.id) fail(409, "این خودرو متعلق به خودتان است")
        // One use only: the code is spent by the first member who joins with it.
        s.invites.remove(code)
        s.members.getOrPut(invite.vehicleId) { linkedSetOf() } += c.user.id
        JSONObject().put("vehicle_id", invite.vehicleId)
    }

    // Myket: the plan is public so guests see the offer; orders and receipts need an account.
    route("GET", "/v1/stores/direct/plan", auth = false) { plan() }
    route("POST", "/v1/stores/direct/orders") { c ->
        val payload = UUID.randomUUID().toString()
        s.orders[payload] = c.user.id
        JSONObject().put("sku", SKU).put("package", APP_PACKAGE).put("developer_payload", payload)
    }
    route("POST", "/v1/stores/direct/verify") { c ->
        val data = try { JSONObject(c.body.optString("data")) } catch (e: Exception) { fail(422, "رسید فروشگاه خوانا نیست") }
        if (data.optString("packageName") != APP_PACKAGE || data.optString("productId") != SKU || s.orders[data.optString("developerPayload")] != c.user.id)
            fail(422, "این رسید به سفارش این حساب مربوط نیست")
        // A genuine receipt carries Myket's RSA signature; no store key is held here, so none passes.
        fail(402, "امضای رسید فروشگاه تأیید نشد؛ اشتراک فعال نشد")
    }

    // Web payment: the gateway page is this payment's own status; nothing here ever pays it.
    route("POST", "/v1/payments") { c ->
        val amount = c.body.optLong("expected_price_toman")
        if (amount != PRICE_TOMAN) fail(409, JSONObject().put("message", "قیمت بسته تغییر کرده؛ قیمت تازه را ببینید").put("plan", plan()))
        val payment = Payment(UUID.randomUUID().toString(), c.user.id, amount).also { s.payments += it }
        JSONObject().put("url", "$url/v1/payments/${payment.id}").put("id", payment.id)
    }
    route("GET", "/v1/payments/([^/]+)", auth = false) { c ->
        val p = s.payments.firstOrNull { it.id == c.path(1) } ?: fail(404, "پرداخت پیدا نشد")
        JSONObject().put("id", p.id).put("amount_toman", p.amount).put("status", "pending")
    }
    route("POST", "/v1/payments/recheck") { c ->
        val open = s.payments.count { it.userId == c.user.id }
        JSONObject().put("paid", false).put("message", if (open == 0) "پرداختی برای این حساب ثبت نشده است" else "پرداخت تأییدشده‌ای پیدا نشد؛ اگر مبلغی کسر شده، بانک آن را برمی‌گرداند")
    }

    // Startup messages and the usage heartbeat need no account.
    route("GET", "/v1/app/bootstrap", auth = false) { JSONObject().put("announcements", JSONArray(s.announcements.toList())) }
    route("POST", "/v1/app/heartbeat", auth = false) { c ->
        val id = c.body.optString("installation_id").ifBlank { fail(422, "installation_id is required") }
        val proof = c.body.optString("proof").ifBlank { fail(422, "proof is required") }
        // The first heartbeat of an installation fixes its proof, so nobody else can speak for that id.
        s.heartbeats[id]?.let { if (it.optString("proof") != proof) fail(403, "proof does not match this installation") }
        s.heartbeats[id] = JSONObject().put("proof", proof).put("version", c.body.optString("version")).put("at", clock())
            .put("count", (s.heartbeats[id]?.optInt("count") ?: 0) + 1)
        JSONObject().put("ok", true)
    }
}
