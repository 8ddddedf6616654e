/*
 * Tests of the record rules without the UI: which records are due and how their due text reads,
 * which records and totals a monthly report holds, CSV quoting, file import and cloud sync. Due
 * lists and reports are built from Record rows in the guest space made directly, so each case can
 * be traced by hand. Import and sync go through the app's repository against the shared
 * TestServer, which is why the server's address is set before the application and its repository
 * are first used. Sync tests sign in and make the account premium first, then stand in for another
 * phone by writing to the server directly.
 */
package ir.ellaro.car

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordRulesTest {
    // The app's Api reads the server's address when the repository is made, so it is set first.
    private val server = TestServer.server.also { System.setProperty("motyar.api", it.url) }
    private val app = ApplicationProvider.getApplicationContext<CarApp>()
    private val repo get() = app.repo

    /**
     * Car rows are made with their own id as vehicle, just like the cars the import creates.
     */
    private fun row(id: String, kind: String, vehicle: String, data: String, deleted: Boolean = false) = Record("guest", id, vehicle, kind, data, deleted = deleted)

    @Test fun upcomingReadsNextDateOrExpiryAndKmAndDueTextJoinsThem() {
        val now = LocalDate.now()
        val rows = listOf(
            row("c", "car", "c", """{"title":"پراید","mileage":50000}"""),
            row("c2", "car", "c2", """{"title":"تیبا"}"""),
            row("both", "service", "c", """{"nextDate":"${now.plusDays(10)}","nextKm":50600}"""),
            row("reached", "service", "c", """{"nextDate":"${now.plusDays(400)}","nextKm":49000}"""),
            row("expired", "insurance", "c", """{"expiry":"${now.minusDays(2)}"}"""),
            row("policyNextDate", "insurance", "c", """{"nextDate":"${now.plusDays(1)}"}"""),
            row("persianText", "service", "c", """{"nextDate":"1403/01/01"}"""),
            row("badDate", "service", "c", """{"nextDate":"nonsense","nextKm":51000}"""),
            row("noMileage", "service", "c2", """{"nextKm":1}"""),
            row("dated", "service", "c2", """{"nextDate":"${now.plusDays(20)}"}"""),
            row("gone", "service", "c", """{"nextKm":1}""", deleted = true),
            row("orphan", "service", "x", """{"nextKm":1}"""),
        )
        // Left out: policyNextDate because a policy is read by expiry, persianText, noMileage
        // because its car has no mileage to measure km against, the deleted gone, and orphan,
        // whose car does not exist.
        val dues = upcoming(rows)
        // km reached comes first whatever its date, then by days, undated last
        assertEquals(listOf("reached", "expired", "both", "dated", "badDate"), dues.map { it.record.id })
        assertEquals(listOf("پراید", "پراید", "پراید", "تیبا", "پراید"), dues.map { it.car })
        // When a record has both a date and a km, the two texts are joined; for both, 50,600 −
        // 50,000 leaves 600 km.
        assertEquals(listOf("۴۰۰ روز تا موعد • موعد کیلومتری رسیده", "۲ روز از موعد گذشته", "۱۰ روز تا موعد • ۶۰۰ کیلومتر مانده", "۲۰ روز تا موعد", "۱۰۰۰ کیلومتر مانده"), dues.map(::dueText))
        // A Due built with 0 in its day slot reads as zero days left and not as overdue.
        assertEquals("۰ روز تا موعد", dueText(Due(rows[2], "", 0, null)))
    }

    @Test fun monthlyReportTotalsOneCarsPersianMonth() {
        val car = row("c", "car", "c", "{}")
        val rows = listOf(car,
            row("esfand", "service", "c", """{"date":"2024-03-19","cost":100}"""),
            row("first", "fuel", "c", """{"date":"2024-03-20","cost":50}"""),
            row("last", "insurance", "c", """{"date":"2024-04-19"}"""),
            row("problem", "problem", "c", """{"date":"2024-03-25","cost":999}"""),
            row("badCost", "service", "c", """{"date":"2024-03-21","cost":"زیاد"}"""),
            row("undated", "service", "c", """{"cost":70}"""),
            row("impossible", "service", "c", """{"date":"2024-02-30","cost":30}"""),
            row("deleted", "service", "c", """{"date":"2024-03-22","cost":30}""", deleted = true),
            row("otherCar", "service", "c2", """{"date":"2024-03-22","cost":30}"""),
        )
        // Farvardin 1403 runs from 2024-03-20 through 2024-04-19; 2024-03-19 belongs to Esfand
        // before it.
        val farvardin = monthlyReport(car, rows, ReportMonth(1403, 1))
        // Newest first; the deleted row, the other car's row, the undated row and the impossible
        // date 2024-02-30 are not listed.
        assertEquals(listOf("last", "problem", "badCost", "first"), farvardin.entries.map { it.id })
        // Only fuel's 50 is summed: the problem's 999 is not counted and "زیاد" is not a number.
        assertEquals(50.0, farvardin.total, 0.0)
        assertEquals(1, farvardin.count("problem"))
        // undated counts the record with no date and the one whose date does not exist.
        assertEquals(2, farvardin.undated)
        // The insurance with no cost and badCost count as missing a cost; the problem record does
        // not.
        assertEquals(2, farvardin.missingCost)
        val esfand = monthlyReport(car, rows, ReportMonth(1403, 1).previous)
        assertEquals(ReportMonth(1402, 12), esfand.month)
        assertEquals(listOf("esfand"), esfand.entries.map { it.id })
        assertEquals(100.0, esfand.total, 0.0)
        assertEquals(ReportMonth(1403, 1), esfand.month.next)
        assertEquals("فروردین ۱۴۰۳", farvardin.month.label)
        // the dashboard's 30 days end on the day and leave out the day 30 days before
        assertEquals(listOf("last", "badCost"), costRecords(rows.filter { it.vehicleId == "c" }, true, LocalDate.parse("2024-04-19")).map { it.id })
    }

    @Test fun csvQuotesOnlyCellsThatNeedIt() {
        // The Arabic comma is not the CSV separator, so that cell stays unquoted.
        assertEquals("روغن، فیلتر", csvCell("روغن، فیلتر"))
        assertEquals("\"a,b\"", csvCell("a,b"))
        assertEquals("\"گفت \"\"فوری\"\"\"", csvCell("گفت \"فوری\""))
        assertEquals("\"دو\nخط\"", csvCell("دو\nخط"))
        assertEquals("\"r\r\"", csvCell("r\r"))
        val car = row("c", "car", "c", "{}")
        val csv = monthlyCsv(monthlyReport(car, listOf(car, row("s", "service", "c", """{"date":"2024-03-20","title":"لنت, جلو","mileage":120,"cost":5}""")), ReportMonth(1403, 1)))
        // The file starts with a byte order mark and ends every line with CRLF; the date is shown
        // as the Persian date in Persian digits, while mileage and cost stay plain digits and the
        // empty note leaves a trailing comma.
        assertEquals("\uFEFFتاریخ,نوع,عنوان,کیلومتر,هزینه (تومان),یادداشت\r\n۱۴۰۳/۰۱/۰۱,سرویس,\"لنت, جلو\",120,5,\r\n", csv)
    }

    private fun import(json: String) = runCatching {
        // A fresh uri per call keeps the input streams registered by earlier imports apart.
        val uri = Uri.parse("content://files/${UUID.randomUUID()}.json")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(json.toByteArray()))
        // runCatching turns a refused file into a failure the test can check.
        runBlocking { app.importCarFile(CarViewModel(app), uri, mutableStateOf("guest"), mutableStateOf(JSONObject())) }
    }

    private fun file(vararg records: JSONObject, format: String = "ellaro-car-v1") = JSONObject().put("format", format).put("records", JSONArray(records.toList())).toString()
    private fun item(id: String, kind: String, vehicle: String, data: JSONObject = JSONObject().put("title", id)) = JSONObject().put("id", id).put("vehicle_id", vehicle).put("kind", kind).put("data", data)

    @Test fun importRelinksToNewIdsAndRefusesABadFileWhole() = runBlocking {
        // a record may come before its car
        val backup = file(item("s1", "service", "A"), item("A", "car", "A"), item("B", "car", "B"), item("t1", "trip", "B"))
        // Importing the same file twice makes two separate copies, which gives 8 rows.
        repeat(2) { assertTrue(import(backup).isSuccess) }
        val rows = repo.dao.all("guest")
        assertEquals(8, rows.size)
        // None of the file's ids is kept; every row gets a new id.
        assertTrue(rows.none { it.id in setOf("s1", "A", "B", "t1") })
        for (copy in rows.filter { it.kind != "car" }) {
            val car = rows.single { it.id == copy.vehicleId }
            assertEquals(if (copy.kind == "service") "A" else "B", car.text("title"))
            // Each copied record points at a copied car, and that car's vehicle id is its own id.
            assertEquals(car.id, car.vehicleId)
        }
        // The two imports produced two distinct copies of car A.
        assertEquals(2, rows.map { it.vehicleId }.filter { id -> rows.any { it.id == id && it.text("title") == "A" } }.toSet().size)
        // each of these fails before anything is written
        val car = item("C", "car", "C")
        // A wrong format, an unknown kind, a record whose car is not in the file, a note of
        // 900,000 characters, 10,000 cars and a 20-million-character file are all refused.
        val refused = listOf(
            file(car, format = "ellaro-car-v0"),
            file(car, item("x", "boat", "C")),
            file(car, item("x", "service", "missing")),
            file(car, item("x", "service", "C", JSONObject().put("note", "x".repeat(900_000)))),
            file(*Array(10_000) { item("c$it", "car", "c$it") }),
            JSONObject().put("format", "ellaro-car-v1").put("records", JSONArray()).put("pad", "x".repeat(20_000_000)).toString(),
        )
        for (bad in refused) assertTrue(import(bad).isFailure)
        // Still 8 rows: no refused file wrote any part of itself.
        assertEquals(8, repo.dao.all("guest").size)
        // A note of 899,980 characters is accepted, so the size limit lies between the two
        // lengths.
        assertTrue(import(file(car, item("x", "service", "C", JSONObject().put("note", "x".repeat(899_980))))).isSuccess)
    }

    private suspend fun signIn(phone: String): String {
        repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        repo.login(phone, server.lastCode(phone)!!)
        // The space after login is the user's id; making it premium lets sync push.
        return repo.space.value.also { server.makePremium(it) }
    }

    /** What another phone of the same account does: it writes [record] on the server from the version it last saw. */
    private suspend fun elsewhere(record: Record, data: JSONObject, deleted: Boolean = false) =
        repo.api.call("/v1/documents/${record.id}", "PUT", JSONObject().put("vehicle_id", record.vehicleId).put("kind", record.kind).put("data", data).put("base_version", 1).put("deleted", deleted))

    @Test fun syncPushesCarsBeforeTheirRecordsAndADeletedCarTakesItsRecords() = runBlocking {
        val user = signIn("09120006101")
        val car = repo.save("car", "", JSONObject().put("title", "A")); val other = repo.save("car", "", JSONObject().put("title", "B"))
        val service = repo.save("service", car.id, JSONObject().put("title", "s")); val fuel = repo.save("fuel", other.id, JSONObject().put("title", "f"))
        // sync returns the number of conflicts; push order is read from the order of the server's
        // documents.
        assertEquals(0, repo.sync())
        val order = server.docs.values.filter { it.ownerId == user }.map { it.id }
        assertTrue(order.indexOf(car.id) < order.indexOf(service.id) && order.indexOf(other.id) < order.indexOf(fuel.id))
        repo.erase(repo.dao.get(user, other.id)!!)
        assertEquals(0, repo.sync())
        // Erasing car B also deletes its fuel on the server, while car A's service stays live.
        assertTrue(server.docs[other.id]!!.deleted && server.docs[fuel.id]!!.deleted && !server.docs[service.id]!!.deleted)
        assertTrue(repo.dao.all(user).none { it.dirty })
    }

    @Test fun aNewerServerCopyOverALocalEditBecomesAConflictResolvedEitherWay() = runBlocking {
        val user = signIn("09120006102")
        val car = repo.save("car", "", JSONObject().put("title", "A")); val sold = repo.save("car", "", JSONObject().put("title", "B"))
        val (keep, take, gone) = listOf("keep", "take", "gone").map { repo.save("service", car.id, JSONObject().put("title", it)) }
        repo.sync()
        elsewhere(keep, JSONObject().put("title", "keep server")); elsewhere(take, JSONObject().put("title", "take server"))
        elsewhere(gone, JSONObject().put("title", "gone"), deleted = true); elsewhere(sold, JSONObject().put("title", "B"), deleted = true)
        // Each one is then edited on the phone from its stored row, so all four differ on both
        // sides.
        for (r in listOf(keep, take, gone, sold)) repo.save(r.kind, car.id, JSONObject().put("title", r.text("title") + " phone"), repo.dao.get(user, r.id))
        val added = repo.save("service", car.id, JSONObject().put("title", "new"))
        // a server deletion of a record wins over the phone's edit; a car's does not
        assertEquals(3, repo.sync())
        assertTrue(repo.dao.get(user, gone.id)!!.let { it.deleted && !it.dirty && it.conflict.isBlank() })
        assertEquals("new", JSONObject(server.docs[added.id]!!.data).getString("title"))
        // A conflicted record is not pushed until it is resolved, so the server still has its own
        // title.
        assertEquals("keep server", JSONObject(server.docs[keep.id]!!.data).getString("title"))
        // true keeps the phone's copy and pushes it on the next sync; false takes the server's.
        repo.resolve(repo.dao.get(user, keep.id)!!, true)
        repo.resolve(repo.dao.get(user, take.id)!!, false)
        // keeping the phone's copy of a car the server deleted still takes the deletion
        repo.resolve(repo.dao.get(user, sold.id)!!, true)
        assertEquals(0, repo.sync())
        assertEquals("keep phone", JSONObject(server.docs[keep.id]!!.data).getString("title"))
        assertEquals("take server", repo.dao.get(user, take.id)!!.text("title"))
        // Even when the phone's copy is kept, a car the server deleted stays deleted.
        assertTrue(repo.dao.get(user, sold.id)!!.deleted)
        assertTrue(repo.dao.all(user).none { it.dirty || it.conflict.isNotBlank() })
    }
}
