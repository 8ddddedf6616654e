// Stand-in for the app's server, for runs and tests on this machine: the traffic-fine enquiry. It is
// no fines service: fines are kept in memory per plate, none by default, and only a test's own call
// (addFine) records one; each answer is summed or listed from them.
package ir.ellaro.car.stub

import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

private class Fine(val description: String, val amount: Long)
private class Enquiry(val answer: JSONObject, val at: Long)

private class FineState {
    /** Plate key (number, letter, number, region: "12ب34567") -> its fines. */
    val byPlate = HashMap<String, MutableList<Fine>>()
    /** User, plate and mode -> the last answer, reused for a while as the app tells its users. */
    val recent = HashMap<String, Enquiry>()
}

// Per server, so a test's server never shares state with another one.
private val states = WeakHashMap<StubServer, FineState>()
private val StubServer.fines: FineState get() = synchronized(states) { states.getOrPut(this) { FineState() } }

private const val REUSE_SECONDS = 600
private val PLATE = Regex("[0-9]{2}[آ-ی][0-9]{3}")
private val REGION = Regex("[0-9]{2}")

private fun plateKey(plate: String) = plate.replace("ایران", "").filter { !it.isWhitespace() }

/** The Iranian national code's check digit, as the service checks it before any enquiry. */
private fun nationalCode(code: String): Boolean {
    if (!Regex("[0-9]{10}").matches(code) || code.toSet().size == 1) return false
    val rest = (0 until 9).sumOf { (code[it] - '0') * (10 - it) } % 11
    return code[9] - '0' == if (rest < 2) rest else 11 - rest
}

internal fun StubServer.violationsRoutes() {
    route("POST", "/v1/violations") { c ->
        val b = c.body
        val mode = b.optString("mode").takeIf { it == "summary" || it == "details" } ?: fail(422, "mode must be summary or details")
        if (!b.optBoolean("consent")) fail(422, "برای استعلام، رضایت مالک خودرو لازم است")
        if (!nationalCode(b.optString("national_code"))) fail(422, "کد ملی معتبر نیست")
        val number = b.optString("plate_number"); val region = b.optString("region_code")
        if (!PLATE.matches(number) || !REGION.matches(region)) fail(422, "پلاک کامل نیست")
        val key = number + region; val now = clock() / 1000; val state = fines
        synchronized(state) {
            val asked = "${c.user.id}|$key|$mode"
            state.recent[asked]?.takeIf { now - it.at < REUSE_SECONDS }?.let { return@route JSONObject(it.answer.toString()).put("cached", true) }
            val list = state.byPlate[key].orEmpty()
            // Amounts are in rial, as the fines service gives them.
            val data = JSONObject().put("amount", list.sumOf { it.amount })
            if (mode == "details") data.put("warnings", JSONArray(list.map { JSONObject().put("description", it.description).put("amount", it.amount) }))
            JSONObject().put("mode", mode).put("cached", false).put("queried_at", now).put("amount_unit", "IRR").put("data", data)
                .also { state.recent[asked] = Enquiry(JSONObject(it.toString()), now) }
        }
    }
}

/** Test hook: a fine on [plate] (as the app writes it, e.g. "12 ب 345 ایران 67"); answers kept for that plate are dropped. */
fun StubServer.addFine(plate: String, description: String, amount: Long) {
    val state = fines; val key = plateKey(plate)
    synchronized(state) {
        state.byPlate.getOrPut(key) { mutableListOf() } += Fine(description, amount)
        state.recent.keys.removeAll { it.split('|')[1] == key }
    }
}
