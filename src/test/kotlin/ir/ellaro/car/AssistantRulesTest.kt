/*
 * Tests the assistant's pure helpers without any screen. chatHistory trims a thread to recent
 * turns, and assistantContext builds the JSON car context under a character cap, dropping private
 * fields and records that are deleted or belong to other cars. ConversationLibrary searches stored
 * threads on one shelf at a time, and resetAsk and selectGuide keep a chosen care guide and a
 * typed problem mutually exclusive. Robolectric is used so that the library gets a real
 * SharedPreferences from the application context.
 */
package ir.ellaro.car

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {
    /**
     * Builds a Record for user "u" whose payload is the given JSON text; records are live unless
     * the deleted flag is passed.
     */
    private fun row(id: String, kind: String, vehicle: String, data: String, deleted: Boolean = false) = Record("u", id, vehicle, kind, data, deleted = deleted)

    @Test fun historyIsTheLastTenTurnsBeforeTheNewMessage() {
        // Twelve turns that alternate user and assistant, starting with a user turn.
        val thread = (1..12).map { (if (it % 2 == 1) "user" else "assistant") to "پیام $it" }
        val history = chatHistory(thread)
        // From 12 turns the last ten are kept, so the first entry is turn 3, a user turn, and the
        // last is turn 12. A two-turn thread is returned whole.
        assertEquals(10, history.length())
        assertEquals("user", history.getJSONObject(0).getString("role"))
        assertEquals("پیام 3", history.getJSONObject(0).getString("content"))
        assertEquals("پیام 12", history.getJSONObject(9).getString("content"))
        assertEquals(2, chatHistory(thread.take(2)).length())
    }

    @Test fun contextIsTheCarAndItsNewestLiveRecordsWithoutPrivateFieldsUnderTheCap() {
        val car = row("c", "car", "c", """{"title":"پراید","plate":"12ب345","photo":"data:x"}""")
        // Days come from it % 28 + 1, which cycles through 1 to 28; s27 and s55 both fall on the
        // 28th, the newest date among the 70 service rows.
        val rows = (1..70).map { row("s$it", "service", "c", """{"title":"سرویس $it","date":"2024-01-${"%02d".format(it % 28 + 1)}","policy":"p","photo":"x"}""") } +
            row("gone", "service", "c", """{"title":"حذف‌شده","date":"2099-01-01"}""", deleted = true) +
            row("other", "service", "d", """{"title":"خودروی دیگر","date":"2099-01-01"}""")
        val context = JSONArray(assistantContext(car, rows))
        // the car and 59 records, newest date first; deleted and other cars' records stay out
        assertEquals(60, context.length())
        assertEquals("car", context.getJSONObject(0).getString("kind"))
        assertEquals("2024-01-28", context.getJSONObject(1).getJSONObject("data").getString("date"))
        val text = context.toString()
        assertFalse(text.contains("plate") || text.contains("photo") || text.contains("policy") || text.contains("حذف‌شده") || text.contains("خودروی دیگر"))
        // a record too big to fit is skipped and a later, smaller one still goes
        val big = row("big", "problem", "c", """{"title":"بزرگ","date":"2024-02-02","note":"${"ا".repeat(30_000)}"}""")
        val small = row("small", "problem", "c", """{"title":"کوچک","date":"2024-02-01"}""")
        val capped = JSONArray(assistantContext(car, listOf(big, small)))
        assertEquals(listOf("car", "problem"), (0 until capped.length()).map { capped.getJSONObject(it).getString("kind") })
        assertEquals("کوچک", capped.getJSONObject(1).getJSONObject("data").getString("title"))
        // an entry that would bring the array to exactly 23,000 characters does not fit: it must stay under
        val head = JSONArray().put(org.json.JSONObject().put("kind", "car").put("data", car.json().apply { remove("plate"); remove("photo") })).toString().length
        val empty = org.json.JSONObject().put("kind", "problem").put("data", org.json.JSONObject().put("note", "")).toString().length
        val edge = row("edge", "problem", "c", """{"note":"${"a".repeat(23_000 - head - 1 - empty)}"}""")
        assertTrue(assistantContext(car, listOf(edge)).length < 23_000)
    }

    @Test fun drawerSearchMatchesTitleOrMessagesOfOneShelfOnly() {
        val prefs = ApplicationProvider.getApplicationContext<CarApp>().getSharedPreferences("chat", 0)
        // Threads are kept under the scope "u:c", and only threads in that scope are searched.
        val library = ConversationLibrary(prefs, "u:c")
        val brake = library.create(); library.save(brake, listOf("user" to "سلام", "assistant" to "Brake PADS را ببین"))
        val oil = library.create(); library.save(oil, listOf("user" to "روغن", "assistant" to "سطح روغن"))
        library.setArchived(oil, true)
        fun ids(query: String, archived: Boolean = false) = library.find(query, archived).map { it.getString("id") }
        // An empty query lists the whole live shelf, which holds only the brake thread because the
        // oil thread is archived.
        assertEquals(listOf(brake), ids(""))
        // Matching ignores case: "brake pads" finds the assistant's "Brake PADS".
        assertEquals(listOf(brake), ids("brake pads"))
        assertEquals(listOf(oil), ids("سطح", archived = true))
        // A query that matches an archived thread finds nothing while the live shelf is searched.
        assertEquals(emptyList<String>(), ids("سطح"))
        // the stored keys are not text, and no match runs from the title into the first message
        assertEquals(emptyList<String>(), ids("content"))
        assertEquals(emptyList<String>(), ids("مس"))
    }

    @Test fun aGuideAndAProblemNeverShareTheCareSheetAndEachProblemAsksForSafetyAgain() {
        val guide = mutableStateOf<CareGuide?>(null); val problem = mutableStateOf(""); val safe = mutableStateOf(false)
        resetAsk("ماشین جوش آورده", problem, guide, safe)
        safe.value = true
        val oil = CareGuide("oil", "فشار روغن", "", "", "", true)
        // Choosing a guide clears any typed problem, and the next resetAsk clears the guide again
        // and switches the safety flag off.
        selectGuide(oil, guide, problem)
        assertEquals(oil, guide.value); assertEquals("", problem.value)
        resetAsk("صدای غیرعادی دارم", problem, guide, safe)
        assertNull(guide.value); assertEquals("صدای غیرعادی دارم", problem.value); assertFalse(safe.value)
    }
}
