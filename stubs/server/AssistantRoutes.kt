// Stand-in for the app's server, for runs and tests on this machine: the AI assistant and support
// tickets. The assistant is no model: plain rules over the message, the history and the records the
// app sends (local_context) build each answer, so every answer follows from its input.
package ir.ellaro.car.stub

import java.time.LocalDate
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.assistantRoutes() {
    route("POST", "/v1/assistant") { c -> recordsTask(c.body.optString("task"), c.body, c.user) ?: assistantTask(c) }
    // Support handlers hold the desks' lock too, so a test's answerTicket never meets one halfway.
    route("GET", "/v1/support") { c -> synchronized(desks) {
        val mine = desk().values.filter { it.owner == c.user.id }.sortedByDescending { it.updated }
        JSONObject().put("tickets", JSONArray(mine.map { it.json(false) }))
    } }
    route("POST", "/v1/support") { c -> synchronized(desks) {
        val subject = c.body.optString("subject").trim(); val text = c.body.optString("text").trim()
        if (subject.isBlank() || text.isBlank()) fail(422, "موضوع و شرح تیکت را بنویس")
        // The app makes the id before sending, so a retried send returns the ticket it already made.
        val id = c.body.optString("id").ifBlank { UUID.randomUUID().toString() }
        desk()[id]?.let { return@route if (it.owner == c.user.id) it.json(true) else fail(409, "این شناسه برای تیکت دیگری است") }
        c.status = 201
        SupportTicket(id, c.user.id, subject.take(120)).also { it.add(JSONObject().put("id", UUID.randomUUID().toString()).put("from", "user").put("text", text.take(4000)), image(c)); desk()[id] = it }.json(true)
    } }
    route("GET", "/v1/support/([^/]+)") { c -> synchronized(desks) { ticket(c).json(true) } }
    route("POST", "/v1/support/([^/]+)/messages") { c -> synchronized(desks) {
        val t = ticket(c); val text = c.body.optString("text").trim(); val image = image(c)
        if (text.isBlank() && image == null) fail(422, "متن یا تصویر پاسخ را بفرست")
        if (t.status == "closed") fail(409, "این تیکت بسته است؛ برای پاسخ تازه آن را دوباره باز کن")
        val id = c.body.optString("id").ifBlank { UUID.randomUUID().toString() }
        // A message id already stored means a retried send: the ticket is returned as it is.
        if (t.messages.none { it.optString("id") == id }) { t.add(JSONObject().put("id", id).put("from", "user").put("text", text.take(4000)), image); t.status = "open" }
        t.json(true)
    } }
    route("PATCH", "/v1/support/([^/]+)") { c -> synchronized(desks) {
        val t = ticket(c); val status = c.body.optString("status")
        if (status !in listOf("open", "closed")) fail(422, "status must be open or closed")
        t.status = status; t.updated = System.currentTimeMillis(); t.json(true)
    } }
}

/** Test hook: the support desk answers a ticket, as its staff would; the app shows it on its next load. */
fun StubServer.answerTicket(id: String, text: String) {
    synchronized(desks) { val t = desk()[id] ?: throw IllegalArgumentException("no ticket $id"); t.add(JSONObject().put("id", UUID.randomUUID().toString()).put("from", "support").put("text", text), null); t.status = "answered" }
}

/** Test hook: a copy of a ticket as the server holds it, or null. */
fun StubServer.ticketJson(id: String): JSONObject? = synchronized(desks) { desk()[id]?.json(true) }

private class SupportTicket(val id: String, val owner: String, val subject: String) {
    var status = "open"
    val created = System.currentTimeMillis()
    var updated = created
    val messages = mutableListOf<JSONObject>()
    fun add(m: JSONObject, image: String?) { messages += m.put("created", System.currentTimeMillis()).apply { if (image != null) put("image", image) }; updated = System.currentTimeMillis() }
    // The list carries no messages, only what a row shows; one ticket carries them all.
    fun json(full: Boolean): JSONObject = JSONObject().put("id", id).put("subject", subject).put("status", status).put("created", created).put("updated", updated)
        .put("count", messages.size).apply { if (full) put("messages", JSONArray(messages.map { JSONObject(it.toString()) })) }
}

// Tickets per server, since the server's own state lives in StubServer.kt; weak keys let a stopped server go.
private val desks = WeakHashMap<StubServer, LinkedHashMap<String, SupportTicket>>()
private fun StubServer.desk() = synchronized(desks) { desks.getOrPut(this) { LinkedHashMap() } }
// Unknown and other users' tickets give the same 404, so ids do not leak.
private fun StubServer.ticket(c: StubServer.Call): SupportTicket = desk()[c.path(1)]?.takeIf { it.owner == c.user.id } ?: fail(404, "این تیکت پیدا نشد")
private fun image(c: StubServer.Call): String? = (c.body.opt("image") as? String)?.takeIf { it.isNotBlank() }?.also { if (!it.startsWith("data:image/")) fail(422, "image must be a data URL") }

// ---- The assistant ----

/** One subject the rules know: words that name it, whether it can be unsafe to drive on, and the usual check interval. */
private class AssistantTopic(val title: String, val words: List<String>, val urgent: Boolean, val km: Int?, val months: Int?, val advice: String, val question: String)

private val topics = listOf(
    AssistantTopic("روغن موتور", listOf("روغن", "oil"), false, 5000, 6, "سطح و رنگ روغن را با گیج در حالت سرد بررسی کن و بازهٔ تعویض را از دفترچه بگیر.", "آخرین بار روغن در چه کیلومتری عوض شده و چراغ روغن روشن شده یا نه؟"),
    AssistantTopic("ترمز", listOf("ترمز", "brake", "لنت"), true, 20000, 12, "اگر پدال نرم شده یا ترمز صدا و کشش دارد، با احتیاط و سرعت کم تا تعمیرگاه برو یا کمک بگیر.", "صدا هنگام ترمز است یا همیشه؟ پدال نرم‌تر از قبل شده؟"),
    AssistantTopic("دمای موتور", listOf("جوش", "دما", "آمپر", "رادیاتور", "ضدیخ", "coolant"), true, 40000, 24, "با موتور داغ درِ رادیاتور را باز نکن؛ بگذار خنک شود و سطح ضدیخ و نشتی را ببین.", "آمپر تا کجا بالا رفته و بخار یا نشتی دیده‌ای؟"),
    AssistantTopic("باتری و برق", listOf("باتری", "استارت", "battery", "دینام"), false, null, 12, "سر باتری و بست‌ها را از نظر سولفات و شل بودن ببین و ولتاژ را در تعمیرگاه اندازه بگیر.", "استارت کند می‌زند یا چراغ باتری روشن می‌ماند؟"),
    AssistantTopic("لاستیک", listOf("لاستیک", "تایر", "پنچر", "باد", "tyre", "tire"), false, 10000, 1, "باد لاستیک‌ها را در حالت سرد و طبق برچسب خودرو تنظیم کن و آج و ترک دیواره را ببین.", "فرمان به یک طرف می‌کشد یا لاستیکی کم‌باد دیده می‌شود؟"),
    AssistantTopic("چراغ موتور", listOf("چراغ موتور", "چک", "check engine", "افت توان"), false, null, null, "کد خطا را با دستگاه عیب‌یاب بخوان؛ چشمک‌زدن چراغ یعنی فشار به موتور نیاور.", "چراغ ثابت است یا چشمک می‌زند؟"),
    AssistantTopic("صدای غیرعادی", listOf("صدا", "تق", "جیر", "noise"), false, null, null, "زمان و محل صدا را یادداشت کن؛ با یک ضبط کوتاه تعمیرکار سریع‌تر پیدایش می‌کند.", "صدا در چه سرعتی و از جلو است یا عقب؟"),
    AssistantTopic("لرزش", listOf("لرزش", "لرزه", "vibration"), false, 10000, null, "بالانس و تنظیم چرخ‌ها و دسته‌موتور را بررسی کن.", "لرزش در فرمان است یا کل خودرو، و در چه سرعتی؟"),
    AssistantTopic("بیمه", listOf("بیمه", "insurance"), false, null, 12, "تاریخ پایان بیمه را در سوابق نگه دار تا یادآور پیش از سررسید بیاید.", "بیمهٔ شخص ثالث است یا بدنه؟"),
    AssistantTopic("مصرف سوخت", listOf("بنزین", "سوخت", "مصرف", "fuel"), false, null, null, "چند باک پشت‌سرهم را با کیلومتر ثبت کن تا مصرف واقعی در صد کیلومتر معلوم شود.", "مصرف از کی بالا رفته و بیشتر در شهر رانده‌ای یا جاده؟"),
)

private fun topicsIn(text: String): List<AssistantTopic> = text.lowercase().let { t -> topics.filter { topic -> topic.words.any { it in t } } }

/** The app's local_context: a JSON array, as text, of {kind, data}; anything unreadable counts as none. */
private fun contextOf(body: JSONObject): List<JSONObject> {
    if (!body.optBoolean("use_context")) return emptyList()
    val raw = body.optString("local_context").ifBlank { return emptyList() }
    val a = runCatching { JSONArray(raw) }.getOrElse { fail(422, "local_context must be a JSON array") }
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}

private fun JSONObject.data() = optJSONObject("data") ?: JSONObject()
private fun JSONObject.num(key: String): Double? = data().optString(key).let { digits(it).toDoubleOrNull() }
private fun JSONObject.txt(key: String): String = data().optString(key).takeUnless { it == "null" }.orEmpty()
private fun km(v: Double) = "%,d".format(v.toLong())

/** Persian and Arabic digits to ASCII, thousands separators dropped, so "۹۵٬۰۰۰" reads as 95000. */
private fun digits(s: String) = latinDigits(s).replace(Regex("(?<=\\d)[,٬](?=\\d{3})"), "")

/** The newest record of the context that speaks of a topic, by its date. */
private fun latestAbout(ctx: List<JSONObject>, topic: AssistantTopic) = ctx.filter { it.optString("kind") != "car" && topicsIn(it.txt("title") + " " + it.txt("note")).contains(topic) }.maxByOrNull { it.txt("date") }

private fun StubServer.assistantTask(c: StubServer.Call): JSONObject {
    val task = c.body.optString("task"); val message = c.body.optString("message").trim()
    if (task !in listOf("", "chat", "analysis", "reminder")) fail(422, "unknown task: $task")
    if (message.isBlank() && (c.body.opt("image") as? String).isNullOrBlank()) fail(422, "پیام خالی است")
    val ctx = contextOf(c.body)
    // Counted only once the request is readable, so a malformed one costs the user nothing.
    c.user.spendAi()
    return when (task) {
        "analysis" -> JSONObject().put("analysis", analysis(message, ctx, LocalDate.now()))
        "reminder" -> JSONObject().put("extracted", reminder(message, LocalDate.now()))
        else -> JSONObject().put("reply", chatReply(message, c.body.optJSONArray("history") ?: JSONArray(), ctx, (c.body.opt("image") as? String).orEmpty()))
    }
}

/** The chat answer: the topics of the message (or, for a follow-up, of the history), weighed against the car's records. */
private fun chatReply(message: String, history: JSONArray, ctx: List<JSONObject>, image: String): String {
    val turns = (0 until history.length()).mapNotNull { history.optJSONObject(it) }
    val own = topicsIn(message)
    // A follow-up without a subject of its own continues the last subject the user named.
    val earlier = turns.filter { it.optString("role") == "user" }.reversed().map { topicsIn(it.optString("content")) }.firstOrNull { it.isNotEmpty() }.orEmpty()
    val found = own.ifEmpty { earlier }
    val car = ctx.firstOrNull { it.optString("kind") == "car" }
    return buildString {
        appendLine("## " + (found.joinToString("، ") { it.title }.ifBlank { "پرسش تو" }))
        if (own.isEmpty() && earlier.isNotEmpty()) appendLine("در ادامهٔ گفتگو دربارهٔ ${earlier.joinToString("، ") { it.title }} (${turns.size} پیام قبلی):")
        if (found.any { it.urgent }) appendLine("**اگر در حرکت هستی، اول در محل امن توقف کن.**")
        if (image.isNotBlank()) appendLine("- تصویری با ${image.substringAfter(',').length * 3 / 4 / 1024} کیلوبایت رسید؛ این نسخه تصویر را نمی‌خواند، آنچه در آن دیده می‌شود را بنویس.")
        found.forEach { appendLine("- ${it.advice}") }
        if (car != null) {
            val mileage = car.num("mileage")
            appendLine("- ${car.txt("title").ifBlank { "خودرو" }}${mileage?.let { "، کارکرد ${km(it)} کیلومتر" }.orEmpty()}؛ ${ctx.size - 1} سابقه بررسی شد.")
            found.forEach { topic ->
                val last = latestAbout(ctx, topic)
                if (last != null) appendLine("- آخرین سابقهٔ ${topic.title}: «${last.txt("title")}» در ${last.txt("date").ifBlank { "تاریخ نامعلوم" }}${last.num("mileage")?.let { " در کیلومتر ${km(it)}" }.orEmpty()}.")
                // The next check counts from that record, or from today's mileage when there is none.
                val from = last?.num("mileage") ?: mileage
                if (topic.km != null && from != null) appendLine("- یادآور پیشنهادی: بررسی ${topic.title} در کیلومتر ${km(from + topic.km)}${topic.months?.let { " یا $it ماه دیگر" }.orEmpty()}.")
            }
        } else found.filter { it.months != null }.forEach { appendLine("- یادآور پیشنهادی: بررسی ${it.title} تا ${it.months} ماه دیگر.") }
        if (found.isEmpty()) appendLine("دربارهٔ «${message.take(60)}» جزئیات بیشتری بگو: کدام بخش خودرو، از کی و در چه شرایطی؟")
        else found.forEach { appendLine("- ${it.question}") }
    }.trim()
}

/** The analysis report: what the records say about dues and the symptoms, with the next steps they call for. */
private fun analysis(message: String, ctx: List<JSONObject>, today: LocalDate): JSONObject {
    val car = ctx.firstOrNull { it.optString("kind") == "car" }; val rows = ctx.filter { it.optString("kind") != "car" }
    val mileage = car?.num("mileage"); val found = topicsIn(message)
    val findings = mutableListOf<String>(); val steps = mutableListOf<String>()
    rows.filter { it.optString("kind") == "service" }.forEach { s ->
        val date = runCatching { LocalDate.parse(s.txt("nextDate")) }.getOrNull(); val next = s.num("nextKm")
        if (date != null && date <= today) { findings += "موعد «${s.txt("title")}» در ${s.txt("nextDate")} گذشته است."; steps += "«${s.txt("title")}» را انجام بده و سابقه‌اش را ثبت کن." }
        else if (next != null && mileage != null && next <= mileage) { findings += "کیلومتر موعد «${s.txt("title")}» (${km(next)}) رد شده است."; steps += "«${s.txt("title")}» را انجام بده و سابقه‌اش را ثبت کن." }
    }
    rows.filter { it.optString("kind") == "insurance" }.forEach { i ->
        val end = runCatching { LocalDate.parse(i.txt("expiry")) }.getOrNull() ?: return@forEach
        if (end < today) { findings += "بیمهٔ ${i.txt("company").ifBlank { i.txt("title") }} در ${i.txt("expiry")} تمام شده است."; steps += "پیش از رانندگی بیمه را تمدید کن." }
        else if (end <= today.plusDays(30)) findings += "بیمه تا ${i.txt("expiry")} اعتبار دارد؛ کمتر از یک ماه مانده."
    }
    val problems = rows.count { it.optString("kind") == "problem" }
    if (problems > 0) findings += "$problems مشکل در سوابق ثبت شده است."
    found.forEach { findings += "نشانه‌های گفته‌شده به ${it.title} مربوط است."; steps += it.advice }
    if (rows.none { it.optString("kind") == "service" }) steps += "آخرین سرویس‌ها را ثبت کن تا موعدها دقیق‌تر شوند."
    val urgency = when { found.any { it.urgent } -> "فوری: پیش از رانندگی بیشتر بررسی شود"; findings.any { "گذشته" in it || "رد شده" in it || "تمام شده" in it } -> "به‌زودی: موعدهای گذشته را انجام بده"; else -> "عادی" }
    return JSONObject()
        .put("summary", "${car?.txt("title")?.ifBlank { null } ?: "خودرو"}${mileage?.let { " با ${km(it)} کیلومتر" }.orEmpty()}: ${rows.size} سابقه بررسی شد" + if (found.isEmpty()) "." else "؛ نشانه‌ها: ${found.joinToString("، ") { it.title }}.")
        .put("urgency", urgency).put("findings", JSONArray(findings.ifEmpty { listOf("در سوابق ارسالی موعد گذشته یا هشداری دیده نشد.") }))
        .put("next_steps", JSONArray(steps.distinct())).put("questions", JSONArray(found.map { it.question }.ifEmpty { listOf("نشانهٔ خاصی داری؟ با شرحش گزارش دقیق‌تر می‌شود.") }))
        .put("disclaimer", "این گزارش از روی سوابق ارسالی ساخته شده و جای بازدید تعمیرکار را نمی‌گیرد.")
}

/** The reminder fields in a text: the first topic names it; a date, "کیلومتر N" or "N ماه/هفته/روز دیگر" set when. Unknown fields are null. */
private fun reminder(text: String, today: LocalDate): JSONObject {
    val plain = digits(text)
    val topic = topicsIn(text).firstOrNull()
    val date = Regex("\\b(\\d{4}-\\d{2}-\\d{2})\\b").find(plain)?.groupValues?.get(1)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: Regex("(\\d+)\\s*(روز|هفته|ماه|سال)\\s*(دیگر|بعد)").find(plain)?.destructured?.let { (n, unit) -> val k = n.toLong(); when (unit) { "روز" -> today.plusDays(k); "هفته" -> today.plusWeeks(k); "ماه" -> today.plusMonths(k); else -> today.plusYears(k) } }
    val nextKm = Regex("کیلومتر\\s*(\\d+)").find(plain)?.groupValues?.get(1)?.toLongOrNull()
    val title = topic?.let { "بررسی ${it.title}" } ?: text.lineSequence().map { it.trim().trimStart('#', '-', '•', ' ') }.firstOrNull { it.isNotBlank() }?.take(60)
    return JSONObject().put("title", title ?: JSONObject.NULL).put("nextDate", date?.toString() ?: JSONObject.NULL)
        .put("nextKm", nextKm ?: JSONObject.NULL).put("note", text.take(500))
}
