// Stand-in for the app's server, for runs and tests on this machine: phone login with one-time
// codes (printed, never sent by SMS), /v1/me, and record sync (sync-index, documents with version
// checks). All state lives in memory and is lost on stop. Only the JDK's HttpServer and org.json
// are used, so it runs wherever the app's JVM tests run.
package ir.ellaro.car.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A non-2xx reply. The app's ApiError shows `detail` to the user: a string as is, an object by its
 * `message`. So details a user can meet are Persian like the app; details about a malformed
 * request only a developer sees, and stay English.
 */
class HttpError(val status: Int, val detail: Any, val headers: Map<String, String> = emptyMap()) : Exception(detail.toString())

fun fail(status: Int, detail: Any, headers: Map<String, String> = emptyMap()): Nothing = throw HttpError(status, detail, headers)

class User(val id: String, val phone: String) {
    var name = ""
    var premium = false
    // Today's assistant requests: the count starts again from zero on a new day.
    var aiUsed = 0
        get() { val today = java.time.LocalDate.now().toString(); if (aiDay != today) { aiDay = today; field = 0 }; return field }
    private var aiDay = ""
    val aiDailyLimit get() = if (premium) StubServer.PREMIUM_AI_DAILY else StubServer.FREE_AI_DAILY
    /** One assistant request, chat or form help alike; refused once today's quota is spent. */
    fun spendAi() {
        if (aiUsed >= aiDailyLimit) fail(429, "سهمیهٔ امروز دستیار تمام شده؛ فردا دوباره بپرس یا با اشتراک پلاس سهمیهٔ بیشتری بگیر.")
        aiUsed++
    }
    // The fields the app reads from a user: id (its data space), phone and name (profile),
    // premium (what it may sync), ai_remaining (assistant quota line), voice_companion.
    fun json(): JSONObject = JSONObject().put("id", id).put("phone", phone).put("name", name).put("premium", premium)
        .put("ai_daily_limit", aiDailyLimit).put("ai_remaining", (aiDailyLimit - aiUsed).coerceAtLeast(0)).put("voice_companion", true)
}

/** One synced record. data is kept as text so no caller can change a stored copy through a shared JSONObject. */
class Doc(val id: String, val ownerId: String) {
    var vehicleId = ""
    var kind = ""
    var data = "{}"
    var version = 0
    var deleted = false
    fun json(): JSONObject = JSONObject().put("id", id).put("vehicle_id", vehicleId).put("kind", kind).put("data", JSONObject(data))
        .put("version", version).put("deleted", deleted).put("owner_id", ownerId)
}

private class PendingCode(val code: String, val expiresAt: Long) { var wrong = 0 }

class StubServer(port: Int = 0) {
    companion object {
        const val COOLDOWN_SECONDS = 60
        // The app clamps expires_in to 600 s and shows it as a ring; 5 minutes is a usual OTP life.
        const val EXPIRY_SECONDS = 300
        // The app accepts only 4 or 6 and falls back to 6.
        const val CODE_LENGTH = 6
        const val MAX_WRONG = 5
        const val PAGE = 50
        const val FREE_AI_DAILY = 5
        const val PREMIUM_AI_DAILY = 50
        val MOBILE = Regex("09[0-9]{9}")
        private val BEARER = Regex("(?i)Bearer\\s+(\\S+)")
    }

    private val bindPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    // One lock for all state: handlers are tiny, and this keeps every endpoint simply consistent.
    private val lock = Any()
    private val random = SecureRandom()

    /** Test hook: the time in ms the server believes it is, so tests can pass a cooldown or an expiry without waiting. */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    // State, internal so that endpoints added in other files of this package can use it.
    internal val users = LinkedHashMap<String, User>()
    internal val tokens = HashMap<String, User>()
    // Insertion order gives sync-index a stable order, so offsets stay valid between pages.
    internal val docs = LinkedHashMap<String, Doc>()
    private val pending = HashMap<String, PendingCode>()
    private val lastSent = HashMap<String, Long>()
    private val lastCodes = HashMap<String, String>()

    private class Route(val method: String, val path: Regex, val auth: Boolean, val handler: (StubServer.Call) -> Any)
    private val routes = mutableListOf<Route>()

    /** One request. Handlers return a JSONObject or JSONArray (sent with [status]) or throw via [fail]. */
    inner class Call(val ex: HttpExchange, private val match: MatchResult) {
        var status = 200
        private val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        fun path(group: Int): String = URLDecoder.decode(match.groupValues[group], Charsets.UTF_8)
        fun query(name: String): String? = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
        val body: JSONObject by lazy {
            if (raw.isBlank()) JSONObject() else try { JSONObject(raw) } catch (e: JSONException) { fail(400, "body is not a JSON object") }
        }
        val token: String? get() = ex.requestHeaders.getFirst("Authorization")?.let { BEARER.matchEntire(it.trim())?.groupValues?.get(1) }
        val user: User by lazy { token?.let { tokens[it] } ?: fail(401, "نشست معتبر نیست؛ دوباره وارد حساب شوید") }
    }

    /** Adds an endpoint; [path] must match the whole URL path. auth = true answers 401 before the handler runs without a valid token. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any) {
        synchronized(lock) { routes += Route(method, Regex(path), auth, handler) }
    }

    /** Whether [user] may read [doc]: its owner, or anyone the car is shared with (AccountRoutes.kt). */
    internal fun canSee(user: User, doc: Doc) = doc.ownerId == user.id || sharesVehicle(user, doc.vehicleId)
    /** Whether [user] may change [doc]; invited members edit the shared car's records too. */
    internal fun canWrite(user: User, doc: Doc) = canSee(user, doc)

    init {
        route("GET", "/v1/auth/options", auth = false) { JSONObject().put("code_length", CODE_LENGTH).put("sms_retriever", false) }
        route("POST", "/v1/auth/request", auth = false, ::requestCode)
        route("POST", "/v1/auth/verify", auth = false, ::verifyCode)
        route("POST", "/v1/auth/logout") { c -> tokens.remove(c.token); JSONObject().put("ok", true) }
        route("GET", "/v1/me") { c -> c.user.json() }
        route("GET", "/v1/sync-index") { c ->
            val offset = c.query("offset")?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: fail(422, "offset must be a whole number >= 0") } ?: 0
            val visible = docs.values.filter { canSee(c.user, it) }
            JSONObject().put("documents", JSONArray(visible.drop(offset).take(PAGE).map { JSONObject().put("id", it.id).put("version", it.version) }))
                .put("next_offset", if (offset + PAGE < visible.size) offset + PAGE else JSONObject.NULL)
        }
        // Unknown and not-visible give the same 404, so ids of other users' records do not leak.
        route("GET", "/v1/documents/([^/]+)") { c -> docs[c.path(1)]?.takeIf { canSee(c.user, it) }?.json() ?: fail(404, "این سابقه روی سرور پیدا نشد") }
        route("PUT", "/v1/documents/([^/]+)", handler = ::putDocument)
        // Each area's endpoints live in a file of its own.
        recordsRoutes(); violationsRoutes(); accountRoutes(); assistantRoutes(); musicRoutes()
    }

    private fun requestCode(c: Call): Any {
        val phone = c.body.optString("phone")
        if (!MOBILE.matches(phone)) fail(422, "شمارهٔ موبایل ایران را درست وارد کنید؛ مانند ۰۹۱۲۳۴۵۶۷۸۹")
        val now = clock()
        lastSent[phone]?.let { sent ->
            val left = sent + COOLDOWN_SECONDS * 1000L - now
            // Rounded up, so the app never asks again a moment too early.
            if (left > 0) { val s = ((left + 999) / 1000).toString(); fail(429, "برای ارسال دوباره کد $s ثانیه صبر کنید", mapOf("Retry-After" to s)) }
        }
        val length = c.body.optInt("code_length", CODE_LENGTH).takeIf { it == 4 || it == 6 } ?: CODE_LENGTH
        val code = (1..length).map { random.nextInt(10) }.joinToString("")
        pending[phone] = PendingCode(code, now + EXPIRY_SECONDS * 1000L)
        lastSent[phone] = now
        lastCodes[phone] = code
        println("SMS to $phone: code $code")
        return JSONObject().put("code_length", length).put("retry_after", COOLDOWN_SECONDS).put("expires_in", EXPIRY_SECONDS)
    }

    private fun verifyCode(c: Call): Any {
        val phone = c.body.optString("phone")
        if (!MOBILE.matches(phone)) fail(422, "شمارهٔ موبایل ایران را درست وارد کنید؛ مانند ۰۹۱۲۳۴۵۶۷۸۹")
        val p = pending[phone]
        if (p == null || clock() >= p.expiresAt) { pending.remove(phone); fail(400, "کد منقضی شده؛ کد تازه دریافت کنید") }
        if (c.body.optString("code").trim() != p.code) {
            // Too many guesses burn the code, so a code cannot be guessed within its life.
            if (++p.wrong >= MAX_WRONG) pending.remove(phone)
            fail(400, "کد واردشده درست نیست")
        }
        pending.remove(phone)
        val user = users.values.firstOrNull { it.phone == phone } ?: User(UUID.randomUUID().toString(), phone).also { users[it.id] = it }
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return JSONObject().put("token", token).put("user", user.json())
    }

    private fun putDocument(c: Call): Any {
        val id = c.path(1); val b = c.body; val user = c.user
        val kind = b.optString("kind").ifBlank { fail(422, "kind is required") }
        val vehicle = b.optString("vehicle_id").ifBlank { fail(422, "vehicle_id is required") }
        val data = b.optJSONObject("data") ?: fail(422, "data must be a JSON object")
        if (!b.has("base_version")) fail(422, "base_version is required")
        val base = b.getInt("base_version")
        val old = docs[id]
        val doc = when {
            // No copy to hand back, so the app stops this sync rather than keep a conflict.
            old == null && base != 0 -> fail(409, JSONObject().put("message", "این سابقه روی سرور نیست"))
            old == null -> Doc(id, user.id).also { docs[id] = it }
            !canWrite(user, old) -> fail(403, "این سابقه متعلق به حساب دیگری است")
            // The current copy goes along so the app can show both sides and let the user choose.
            base != old.version -> fail(409, JSONObject().put("message", "نسخهٔ تازه‌تری روی سرور هست").put("remote", old.json()))
            else -> old
        }
        doc.vehicleId = vehicle; doc.kind = kind; doc.data = data.toString(); doc.deleted = b.optBoolean("deleted"); doc.version++
        // A deleted car takes its records with it: the app pushes the car last and leaves its records to this.
        if (doc.deleted && kind == "car") docs.values.filter { it.vehicleId == id && it !== doc && !it.deleted }.forEach { it.deleted = true; it.version++ }
        return doc.json()
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.path
            val hits = synchronized(lock) { routes.toList() }.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it } }
            val (route, match) = hits.firstOrNull { it.first.method == ex.requestMethod }
                ?: if (hits.isEmpty()) fail(404, "no such endpoint: $path") else fail(405, "method ${ex.requestMethod} not allowed on $path")
            val call = Call(ex, match)
            // Reading call.user answers 401 before the handler runs.
            val out = synchronized(lock) { if (route.auth) call.user; route.handler(call) }
            call.status to out
        } catch (e: HttpError) {
            e.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            e.status to JSONObject().put("detail", e.detail)
        } catch (e: JSONException) {
            422 to JSONObject().put("detail", "invalid request: ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            500 to JSONObject().put("detail", "stub server error: $e")
        }
        try {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (e: Exception) {
            // The client went away; nothing more to tell it.
        } finally { ex.close() }
    }

    fun start(): StubServer {
        check(server == null) { "already started" }
        // Daemon threads, so a forgotten stop() never keeps a test JVM alive.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), bindPort), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    val port: Int get() = server?.address?.port ?: error("not started")
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    /** Test hook: the last one-time code sent to [phone], used or not. */
    fun lastCode(phone: String): String? = synchronized(lock) { lastCodes[phone] }

    /** Test hook: what a purchase would do; the user's next /v1/me shows premium = true. */
    fun makePremium(userId: String) {
        synchronized(lock) { (users[userId] ?: throw IllegalArgumentException("no user $userId")).premium = true }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: 8787
    val server = StubServer(port).start()
    println(server.url)
    // The server's threads are daemons, so this thread is what keeps the process running.
    Thread.currentThread().join()
}
