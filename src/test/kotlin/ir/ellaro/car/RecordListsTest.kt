/*
 * Robolectric UI tests that start MainActivity through the Compose test rule, put records straight
 * into the view model's repository, then move through the screens by clicking visible text and
 * check the resulting route and edited record. AppRule supplies `app.server`, which backs sign-in,
 * fines, premium status and the synced documents. Every wait idles the main looper while it polls.
 * `finish` drives WorkManager's unique work, `pick` answers the system document picker and `sync`
 * watches the toast count. The tests cover the garage, history, upcoming and passport lists, the
 * monthly report with its CSV, the fines lookup, the reminder worker, manual backup and cloud sync
 * with conflict handling.
 */
package ir.ellaro.car

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ir.ellaro.car.stub.addFine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordListsTest {
    /**
     * Order 0 makes AppRule the outer rule, so what it sets up is in place before the activity
     * launches and lasts until after the activity closes.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read once per test instance; every seeded date is an offset from it, so the day counts the
     * screens show stay fixed.
     */
    private val today = LocalDate.now()
    /**
     * ViewModelProvider keyed on the activity returns one instance per activity, so every call
     * reaches the same CarViewModel and its repository.
     */
    private fun vm() = ViewModelProvider(compose.activity)[CarViewModel::class.java]
    private fun route() = vm().route.value
    /**
     * Only counts the matching nodes and asserts nothing, so it can be polled inside a wait
     * without failing early.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // The app's coroutines resume on the main looper, which a wait does not always run by itself.
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun awaitText(text: String) = await { has(text) }
    /** Clicks the first node showing [text], a whole text if one shows it, else a part of one. */
    private fun click(text: String) {
        // Waits for a substring match first, so the exact lookup below runs only once the text has
        // rendered.
        awaitText(text)
        val exact = compose.onAllNodesWithText(text)
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(text, substring = true)).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
        // Lets navigation settle, so route() and editing read right after a click see the new
        // screen.
        compose.waitForIdle()
    }

    /** A row of a lazy list, scrolled into view first. */
    private fun clickRow(text: String) {
        // Rows of a lazy list that are off screen are not composed and cannot be found by text, so
        // the single scrollable node is scrolled to the row before the click looks it up.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        click(text)
    }
    /**
     * The back press goes through the activity's dispatcher on the UI thread, just like a system
     * back gesture.
     */
    private fun back() { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
    /**
     * Requiring Role.Tab picks the bottom tab even when the same label also appears elsewhere on
     * the screen.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** WorkManager is one per process and Robolectric keeps it across tests: this test's app gets its own. */
    private fun ownWorkManager() {
        val app = compose.activity.application as CarApp
        // Built from the app's own configuration and task executor; it has to run after the
        // activity exists and before the work under test is enqueued, or that work goes to the
        // instance an earlier test left behind.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, app.workManagerConfiguration, WorkManagerTaskExecutor(app.workManagerConfiguration.taskExecutor)))
    }

    private fun startHome() {
        // Leaves the opening screen and waits until home's garage entry shows; every test starts
        // here before it seeds records.
        click("فعلاً وارد خانه می‌شم")
        awaitText("گاراژ من")
    }

    /**
     * runBlocking makes the record exist before the next step; the returned Record gives the id
     * that later assertions compare.
     */
    private fun save(kind: String, vehicle: String, json: String) = runBlocking { vm().repo.save(kind, vehicle, JSONObject(json)) }
    /**
     * Includes deleted rows, which is why the backup test counts only rows that are not deleted.
     */
    private fun rows() = runBlocking { vm().repo.dao.all(vm().repo.space.value) }

    private fun signIn(phone: String) = runBlocking {
        vm().repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        // The test server keeps the last code sent to each phone, so the login uses the code the
        // request above just produced; the `!!` fails the test if no code was issued.
        vm().repo.login(phone, app.server.lastCode(phone)!!)
        // The returned id is what the server stores as a document's ownerId.
        vm().repo.user.value.getString("id")
    }

    /** Runs the app's unique work through WorkManager to its end; a worker starts on the main looper. */
    private fun finish(name: String): WorkInfo.State {
        val work = WorkManager.getInstance(compose.activity)
        var state: WorkInfo.State? = null
        // lastOrNull takes the most recent run of the unique name, so a test that enqueues it
        // again waits for the new run and not for an old, finished one.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); state = work.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state; state?.isFinished == true }
        // Non-null here because waitUntil returns only once a finished state has been seen and
        // throws on timeout.
        return state!!
    }

    /** The system's document picker answers the launched request with [uri]. */
    private fun pick(uri: Uri) {
        val activity = shadowOf(compose.activity)
        // The picker is launched asynchronously after a click, so the answer is sent only once a
        // started-for-result intent is waiting.
        await { activity.peekNextStartedActivityForResult() != null }
        // Sends RESULT_OK with the uri as the data, on the UI thread, to the same request intent
        // the app launched.
        compose.runOnUiThread { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
    }

    @Test fun historyUpcomingPassportAndGarageListTheCarsRecordsAndOpenThem() {
        startHome()
        val car = save("car", "", """{"title":"پژو ۲۰۶","mileage":14200}""")
        val oil = save("service", car.id, """{"title":"روغن موتور","date":"${today.minusDays(3)}","cost":1200000,"nextKm":14500}""")
        val ins = save("insurance", car.id, """{"category":"third","title":"شخص ثالث","date":"${today.minusDays(10)}","expiry":"${today.plusDays(20)}","cost":5000000}""")
        val fuel = save("fuel", car.id, """{"title":"سوخت‌گیری","date":"$today","cost":800000,"liters":30}""")
        // garage: the 30-day cost, the policy with its days left, and the policy opens in its form
        click("گاراژ من")
        // The 30-day cost is 1,200,000 oil + 5,000,000 policy + 800,000 fuel = 7,000,000; the
        // policy expires 20 days from today.
        awaitText(money(7_000_000.0)); awaitText("۲۰ روز تا موعد")
        // The leading "·" selects the garage's policy row and not other nodes that show the same
        // day count.
        compose.onNode(hasText("· ۲۰ روز تا موعد", substring = true)).performScrollTo().performClick(); compose.waitForIdle()
        assertEquals("insurance-edit", route()); assertEquals(ins.id, vm().editing.value?.id)
        back()
        // the panel's body row, with no body policy yet, adds one pre-set to its category
        click("گاراژ من"); click("بیمهٔ بدنه"); click("ذخیره")
        // The save runs asynchronously, so the test waits for a body-category insurance row on
        // this car.
        await { rows().any { it.kind == "insurance" && it.text("category") == "body" && it.vehicleId == car.id } }
        // history: a tap opens the record, the button adds a service
        click("گاراژ من"); click("همهٔ سوابق")
        assertEquals("history", route())
        // History is a lazy list, so the fuel row is scrolled into view before the click.
        clickRow("سوخت‌گیری")
        assertEquals("fuel-edit", route()); assertEquals(fuel.id, vm().editing.value?.id)
        back(); click("گاراژ من"); click("همهٔ سوابق"); click("ثبت سرویس")
        assertEquals("service-new", route())
        back()
        // upcoming: home's next-step card opens the dues; a due opens its record
        click("قدم بعدیِ ماشینت")
        assertEquals("upcoming", route())
        // Oil is due at 14,500 km and the car shows 14,200, which leaves 300 km; the policy still
        // has 20 days.
        awaitText("۳۰۰ کیلومتر مانده"); awaitText("۲۰ روز تا موعد")
        click("روغن موتور")
        assertEquals("service-edit", route()); assertEquals(oil.id, vm().editing.value?.id)
        back()
        // passport: the deck's car header opens the timeline; an event opens its record
        click("گاراژ من"); click("پرونده\u0654 زنده")
        assertEquals("passport", route())
        clickRow("روغن موتور")
        assertEquals("service-edit", route()); assertEquals(oil.id, vm().editing.value?.id)
        back(); click("گاراژ من"); click("پرونده\u0654 زنده"); click("آمادگی سفر")
        assertEquals("trip", route())
    }

    @Test fun monthlyReportTotalsAMonthStepsMonthsAndSavesCsv() {
        startHome()
        // The report opens on the month containing today, so every dated record is placed on that
        // month's first day or the previous month's first day.
        val month = ReportMonth.of(today); val start = month.start
        val car = save("car", "", """{"title":"پراید","mileage":90000}""")
        // The title holds a comma and the note holds quotes, so the CSV cell checks below can see
        // the escaping.
        save("service", car.id, """{"title":"لنت, جلو","date":"$start","cost":1000000,"note":"گفت \"فوری\""}""")
        save("fuel", car.id, """{"title":"بنزین","date":"$start","cost":250000}""")
        save("insurance", car.id, """{"title":"بدنه","date":"$start"}""")
        save("problem", car.id, """{"title":"صدای ترمز","date":"$start"}""")
        // Has a cost but no date, so it is counted as undated and stays out of the total.
        save("service", car.id, """{"title":"بی‌تاریخ","cost":5}""")
        save("service", car.id, """{"title":"ماه پیش","date":"${month.previous.start}","cost":400000}""")
        click("گزارش ${month.label}")
        assertEquals("reports", route())
        // Only service 1,000,000 and fuel 250,000 carry a cost this month, which gives 1,250,000;
        // the undated service and last month's 400,000 stay out.
        awaitText(money(1_250_000.0))
        awaitText("سرویس ۱ · سوخت ۱ · بیمه ۱ · مشکل ۱")
        // The insurance has no cost and so counts as the one record without an amount; the problem
        // record is not counted there.
        awaitText("۱ سابقه بدون مبلغ"); awaitText("۱ سابقه تاریخ ندارد")
        compose.onNodeWithContentDescription("ماه قبل").performClick()
        awaitText(month.previous.label); awaitText(money(400_000.0))
        compose.onNodeWithContentDescription("ماه بعد").performClick()
        awaitText(money(1_250_000.0))
        // CSV through the system's "create document" picker
        val out = ByteArrayOutputStream(); val uri = Uri.parse("content://files/report.csv")
        // Whatever the app writes to this uri lands in `out`.
        shadowOf(compose.activity.contentResolver).registerOutputStream(uri, out)
        click("ذخیرهٔ فایل CSV"); pick(uri)
        awaitText("گزارش ذخیره شد")
        val csv = out.toString(Charsets.UTF_8).lines()
        assertEquals("\uFEFFتاریخ,نوع,عنوان,کیلومتر,هزینه (تومان),یادداشت", csv[0])
        // One header line plus the four records dated this month; the undated and last month's
        // records get no line.
        assertEquals(5, csv.count { it.isNotEmpty() })
        // The cell with a comma is quoted, the quotes in the note are doubled, the mileage cell is
        // empty and the cost is written as a plain integer.
        assertTrue(csv.contains("${PersianDate.display(start.toString())},سرویس,\"لنت, جلو\",,1000000,\"گفت \"\"فوری\"\"\""))
    }

    @Test fun violationsAskTheFinesServiceForTheCarsPlate() {
        startHome()
        signIn("09120006001")
        save("car", "", """{"title":"سمند","plate":"12 ب 345 ایران 67"}""")
        // Two fines on the car's plate: 1,000,000 + 500,000 = 1,500,000 rial, the total checked
        // below.
        app.server.addFine("12 ب 345 ایران 67", "عبور از چراغ قرمز", 1_000_000)
        app.server.addFine("12 ب 345 ایران 67", "توقف ممنوع", 500_000)
        click("خلافی خودرو")
        assertEquals("violations", route())
        // Each request needs the owner's national code typed and the screen's single toggle
        // switched on before the request button.
        fun ask() {
            compose.onNodeWithText("کد ملی مالک").performTextInput("0013542419")
            compose.onNode(isToggleable()).performScrollTo().performClick()
            click("دریافت خلافی")
        }
        ask()
        awaitText("مجموع جریمه‌ها"); awaitText("۱۵۰۰۰۰۰ ریال")
        // The detailed request is asked again with the same inputs and lists both fines one by
        // one.
        click("ریز تخلفات"); ask()
        awaitText("تخلفات گزارش‌شده: ۲"); awaitText("عبور از چراغ قرمز"); awaitText("۵۰۰۰۰۰ ریال")
    }

    @Test fun reminderWorkerPostsOncePerDueItemADayUntilTheSwitchIsOff() {
        startHome(); ownWorkManager()
        // Posting notifications needs this runtime permission from API 33 on.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val shade = compose.activity.getSystemService(NotificationManager::class.java)!!
        val car = save("car", "", """{"title":"پژو","mileage":14200}""")
        // The car shows 14,200 km and this service is due at 14,500, so it counts as due; the
        // policy expiring in 7 days does too.
        save("service", car.id, """{"title":"روغن","nextKm":14500}""")
        save("insurance", car.id, """{"title":"شخص ثالث","expiry":"${today.plusDays(7)}"}""")
        // Due in 40 days, so it is not posted; only the other two titles appear below.
        save("service", car.id, """{"title":"تسمه","nextDate":"${today.plusDays(40)}"}""")
        ReminderWorker.check(compose.activity)
        assertEquals(WorkInfo.State.SUCCEEDED, finish("car-reminders-now"))
        // Sorted because the order of the posted notifications is not fixed; each title joins the
        // car's title and the item's title.
        assertEquals(listOf("پژو؛ روغن", "پژو؛ شخص ثالث"), shadowOf(shade).allNotifications.map { it.extras.getCharSequence("android.title").toString() }.sorted())
        // the same items are not posted again on the same day
        shade.cancelAll()
        ReminderWorker.check(compose.activity); finish("car-reminders-now")
        assertEquals(0, shadowOf(shade).allNotifications.size)
        // the account screen's switch turns reminders off
        tab("حساب"); click("تنظیمات و پشتیبان")
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick(); compose.waitForIdle()
        // Already past the car's mileage, so it would be posted if reminders were still on.
        save("service", car.id, """{"title":"لنت","nextKm":14000}""")
        ReminderWorker.check(compose.activity); finish("car-reminders-now")
        assertEquals(0, shadowOf(shade).allNotifications.size)
    }

    @Test fun backupExportsAllRecordsAndImportsThemAsNewCars() {
        startHome()
        val car = save("car", "", """{"title":"تیبا"}""")
        save("service", car.id, """{"title":"فیلتر"}""")
        // The erased fuel record stays in the table as deleted and must not reach the backup.
        runBlocking { vm().repo.erase(save("fuel", car.id, """{"title":"پاک‌شده"}""")) }
        val out = ByteArrayOutputStream(); val file = Uri.parse("content://files/backup.json")
        shadowOf(compose.activity.contentResolver).registerOutputStream(file, out)
        tab("حساب"); click("تنظیمات و پشتیبان"); click("پشتیبان دستی"); pick(file)
        await { out.size() > 0 }
        val backup = JSONObject(out.toString(Charsets.UTF_8))
        assertEquals("ellaro-car-v1", backup.getString("format"))
        // The export holds only the car and its service, not the erased fuel record.
        assertEquals(listOf("car", "service"), (0 until backup.getJSONArray("records").length()).map { backup.getJSONArray("records").getJSONObject(it).getString("kind") }.sorted())
        // The exported bytes are fed back through the same uri as the file to import.
        shadowOf(compose.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(out.toByteArray()))
        click("ورود پشتیبان دستی"); pick(file)
        // Two live originals plus the two imported copies.
        await { rows().count { !it.deleted } == 4 }
        // The import gives the car a new id, so the copy is the car row whose id differs from the
        // original.
        val copy = rows().single { it.kind == "car" && it.id != car.id }
        assertEquals("تیبا", copy.text("title"))
        assertEquals(listOf("فیلتر"), rows().filter { it.vehicleId == copy.id && it.kind == "service" }.map { it.text("title") })
    }

    /** The account's sync button; its result pops up as a message. */
    private fun sync(message: String) {
        // The count is taken first, so the same message shown a second time is still seen as a new
        // toast.
        val shown = ShadowToast.shownToastCount()
        click("پشتیبان ابری و دریافت آخرین سوابق")
        await { ShadowToast.shownToastCount() > shown }
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }

    @Test fun syncPushesForPremiumAndResolvesConflictsOnTheAccountScreen() {
        startHome()
        val user = signIn("09120006002")
        val car = save("car", "", """{"title":"دنا"}""")
        val a = save("service", car.id, """{"title":"روغن"}""")
        val b = save("service", car.id, """{"title":"لنت"}""")
        tab("حساب")
        // a free account's own records stay on the phone
        sync("همگام‌سازی انجام شد")
        // A free account syncs without error, but nothing of this user reaches the server and
        // every row stays dirty.
        assertTrue(app.server.docs.values.none { it.ownerId == user }); assertTrue(rows().all { it.dirty })
        app.server.makePremium(user)
        // the same result a second time pops up again
        sync("همگام‌سازی انجام شد")
        // Once premium, the same sync pushes the car and both services and clears their dirty
        // flags.
        assertEquals(setOf(car.id, a.id, b.id), app.server.docs.values.filter { it.ownerId == user }.map { it.id }.toSet())
        assertTrue(rows().none { it.dirty })
        // another phone changes both services on the server while this one edits them too
        runBlocking {
            // base_version 1 writes the server copies as if from another phone that last saw these
            // documents at that version.
            for (r in listOf(a, b)) vm().repo.api.call("/v1/documents/${r.id}", "PUT", JSONObject().put("vehicle_id", car.id).put("kind", "service").put("data", JSONObject().put("title", r.text("title") + " سرور")).put("base_version", 1).put("deleted", false))
            // Passing the stored row makes each save an edit of the existing record, so both sides
            // have now changed the same record.
            for (r in listOf(a, b)) vm().repo.save("service", car.id, JSONObject().put("title", r.text("title") + " گوشی"), vm().repo.dao.get(r.space, r.id))
        }
        // Both services come back as conflicts, and the sync message gives their number.
        sync("۲ تغییر نیاز به بررسی دارد")
        click("تنظیمات و پشتیبان")
        awaitText("تغییر هم‌زمان: روغن گوشی")
        click("پذیرش سرور")
        // Taking the server copy clears one conflict; which service is left is read back instead
        // of assumed.
        await { rows().count { it.conflict.isNotBlank() } == 1 }
        val kept = rows().single { it.conflict.isNotBlank() }; val taken = listOf(a, b).single { it.id != kept.id }
        assertEquals(taken.text("title") + " سرور", rows().single { it.id == taken.id }.text("title"))
        click("باز نگه‌داشتن گوشی")
        // Keeping the phone's copy pushes its title to the server and leaves the row no longer
        // dirty.
        await { app.server.docs[kept.id]!!.data.contains(kept.text("title")) && !rows().single { it.id == kept.id }.dirty }
        // SyncWorker, enqueued by each save, pushes through WorkManager once a validated network is there
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // The shadow network gets internet and validated capabilities so the sync work can run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Swapped in before the save, so the cloud-sync work that save enqueues runs in this
        // test's own WorkManager.
        ownWorkManager()
        val c = save("service", car.id, """{"title":"باتری"}""")
        assertEquals(WorkInfo.State.SUCCEEDED, finish("cloud-sync"))
        assertNotEquals(null, app.server.docs[c.id])
    }
}
