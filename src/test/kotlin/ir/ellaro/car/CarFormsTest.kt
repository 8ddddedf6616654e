/*
 * Drives the car and record forms through MainActivity with AppRule's stub server. It covers
 * adding a car through the interview or by hand, editing and deleting records, a service entered
 * from an invoice and a spoken note, fuel, problem and insurance forms with their checks,
 * exporting the vehicle card as a PNG, and the trip checklist. Helpers wait up to 30 seconds, and
 * click also waits until the view model is no longer busy, because a save starts a sync that
 * blocks further actions. Results are checked by reading live records of the current space from
 * the DAO, while pickers and the recognizer are answered through Robolectric's activity shadow.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import javax.imageio.ImageIO

/** The car and record jobs, driven through the app's screens beside the server replacement. */
@RunWith(RobolectricTestRunner::class)
class CarFormsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun vm() = ViewModelProvider(compose.activity)[CarViewModel::class.java]
    private fun await(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // A save syncs afterwards; the forms take no second action until the model is free again.
    private fun click(text: String) { await(text); compose.waitUntil(30_000) { !vm().busy }; compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick(); compose.waitForIdle() }
    /**
     * The field is found by a substring of its label and scrolled into view. type appends to the
     * current text, while replace swaps out the whole content.
     */
    private fun type(label: String, value: String) { await(label); compose.onNodeWithText(label, substring = true).performScrollTo().performTextInput(value); compose.waitForIdle() }
    private fun replace(label: String, value: String) { await(label); compose.onNodeWithText(label, substring = true).performScrollTo().performTextReplacement(value); compose.waitForIdle() }
    /**
     * Keeps only live rows of one kind, so a deleted record shows up as an empty list.
     */
    private fun rows(kind: String) = runBlocking { vm().repo.dao.all(vm().repo.space.value) }.filter { it.kind == kind && !it.deleted }

    private fun startHome() {
        await("فعلاً وارد خانه می‌شم")
        compose.onNodeWithText("فعلاً وارد خانه می‌شم").performClick()
        await("گاراژ من")
    }

    /** Adds a car by hand: the interview's "add by hand" opens the car form. */
    private fun addCar(title: String) {
        // The card's label is only reachable in the unmerged tree.
        compose.onNodeWithText("معرفی خودرو", useUnmergedTree = true).performClick()
        click("افزودن دستی")
        type("نام نمایشی خودرو *", title)
        click("ذخیره")
        await("گاراژ من")
    }

    /** Answers the activity the app just started for a result (picker, recognizer) as the user's choice would. */
    private fun answer(data: Intent) {
        val shadow = shadowOf(compose.activity)
        // Answers the pending activity-for-result request with RESULT_OK and consumes it, so every
        // answer must follow a launch.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    /** A picked photo: a 1600×1200 JPEG behind a content Uri. */
    private fun photo(): Intent {
        // A 1600×1200 JPEG whose Uri is built from its byte length; the content resolver shadow
        // serves a fresh stream on each read.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val uri = Uri.parse("content://photos/${bytes.size}.jpg")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return Intent().setData(uri)
    }

    /** Opens an entry of a lazy list (history, passport), which composes only what is on screen. */
    private fun open(text: String) { compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text)); click(text) }

    /**
     * The click-action check separates the confirm button from other nodes that carry the same
     * text.
     */
    private fun confirmDelete() { compose.onNode(hasText("حذف") and hasClickAction()).performClick(); compose.waitForIdle() }

    /** A code is asked for through the API and entered as the login dialog would. */
    private fun signIn(phone: String) = runBlocking {
        vm().repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        vm().repo.login(phone, app.server.lastCode(phone)!!)
    }

    @Test fun addsACarThroughTheInterviewWithTheAssistantAndAPicture() {
        startHome()
        signIn("09120000701")
        compose.onNodeWithText("معرفی خودرو", useUnmergedTree = true).performClick()
        // The text is typed with Persian digits; the draft below stores the mileage as the Latin
        // "85000".
        type("شرح خودرو", "پژو ۲۰۶ تیپ ۲، مدل ۱۴۰۱، سفید صدفی")
        click("ادامه")
        click("ادامه")
        type("کارکرد واقعی (کیلومتر)", "۸۵۰۰۰")
        // The draft is kept per space while the interview runs.
        val drafts = compose.activity.getSharedPreferences("vehicle-interview", Context.MODE_PRIVATE)
        // The interview draft is kept in "vehicle-interview" under the current space key while the
        // interview runs.
        assertEquals("85000", JSONObject(drafts.getString(vm().repo.space.value, "{}")!!).getString("mileage"))
        click("ساخت پیش‌نویس با دستیار")
        await("مشخصات ماشینت")
        // Building the draft with the assistant removes the stored interview draft.
        assertNull(drafts.getString(vm().repo.space.value, null))
        click("ساخت و پیش‌نمایش تصویر")
        await("تصویر ساخته‌شده با هوش مصنوعی")
        click("ذخیره")
        await("گاراژ من")
        val car = rows("car").single()
        // The saved title has its digits converted to Latin and keeps only the make, model and
        // trim, while brand, year and colour are saved as separate fields.
        assertEquals("پژو 206 تیپ 2", car.text("title"))
        assertEquals("پژو", car.text("brand"))
        assertEquals("1401", car.text("year"))
        assertEquals("سفید صدفی", car.text("color"))
        assertEquals(85000.0, car.number("mileage"))
        assertEquals("ai", car.text("photoSource"))
        // The AI picture is saved as a PNG data URI, with photoSource set to "ai".
        assertTrue(car.text("photo").startsWith("data:image/png;base64,"))
        await("پژو 206 تیپ 2")
    }

    @Test fun editsAndDeletesARecordAndACarWithItsRecords() {
        startHome()
        signIn("09120000702")
        addCar("پراید")
        click("گاراژ من")
        click("ثبت مشکل خودرو")
        type("عنوان مشکل *", "صدای ترمز")
        click("ذخیره")
        click("گاراژ من")
        click("ثبت سوخت")
        click("ذخیره")
        await("گاراژ من")
        val problem = rows("problem").single()
        // Edit the problem from the history list: the same record takes the new title.
        click("گاراژ من")
        click("همهٔ سوابق")
        open("صدای ترمز")
        await("ویرایش اطلاعات")
        replace("عنوان مشکل *", "صدای ترمز جلو")
        click("ذخیره")
        await("گاراژ من")
        // The same id shows that the edit updated the record instead of adding a new one.
        assertEquals(problem.id, rows("problem").single().id)
        assertEquals("صدای ترمز جلو", rows("problem").single().text("title"))
        click("گاراژ من")
        click("همهٔ سوابق")
        open("صدای ترمز جلو")
        click("حذف این رکورد")
        confirmDelete()
        await("گاراژ من")
        assertEquals(emptyList<Record>(), rows("problem"))
        // Edit the car from its passport with the assistant's suggestions: by default they fill
        // only the empty fields, so the name stays.
        click("گاراژ من")
        click("پراید")
        // The car's name is clicked twice, once in the garage and once on the screen that opens,
        // to reach the edit form.
        click("پراید")
        await("ویرایش اطلاعات")
        type("توضیح خودرو", "پراید ۱۳۱ مدل ۱۳۹۵، سفید، ۱۲۰ هزار کیلومتر")
        click("استخراج اطلاعات")
        click("اعمال")
        click("ذخیره")
        await("گاراژ من")
        val car = rows("car").single()
        // The title stays as typed while the empty fields take the extracted values; "120 thousand
        // km" becomes 120000.
        assertEquals(listOf("پراید", "پراید", "131", "1395", "سفید"), listOf("title", "brand", "model", "year", "color").map(car::text))
        assertEquals(120000.0, car.number("mileage"))
        // The fuel record stays until its car is deleted, and deleting the car removes it along
        // with the car.
        assertEquals(1, rows("fuel").size)
        click("گاراژ من")
        click("پراید")
        click("پراید")
        click("حذف خودرو و سوابقش")
        confirmDelete()
        await("ماشینت را معرفی کن")
        assertEquals(emptyList<Record>(), rows("car") + rows("fuel"))
    }

    @Test fun savesAServiceWithInvoiceAndVoiceThenSetsTheNextDue() {
        startHome()
        signIn("09120000703")
        addCar("دنا")
        click("گاراژ من")
        click("ثبت سرویس")
        click("روغن موتور")
        // The date typed here is later replaced: reading the invoice sets today's date, which is
        // the date the service is saved with.
        replace("تاریخ سرویس", "۱۴۰۳/۰۱/۰۱")
        click("فاکتور")
        answer(photo())
        // The assistant reads the invoice (dated the day it is read) and then the spoken note.
        click("خواندن هوشمند فاکتور")
        click("ثبت صوتی")
        // The spoken note gives 52 thousand km and 2 million toman, which are saved as 52000 and
        // 2,000,000.
        answer(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("تعویض روغن در ۵۲ هزار کیلومتر با هزینه ۲ میلیون تومان")))
        click("استخراج اطلاعات از گفتار")
        await("52000")
        click("ادامه")
        type("تعمیرگاه", "تعمیرگاه امید")
        click("ذخیره\u0654 سرویس")
        await("سرویس ثبت شد؛ بعدش چی؟")
        type("کیلومترشمار در موعد بعدی", "۶۲۰۰۰")
        click("تأیید و ثبت موعد")
        // The next due is saved after the service itself, so the wait holds until nextKm appears
        // on the single service row.
        compose.waitUntil(30_000) { rows("service").singleOrNull()?.number("nextKm") != null }
        val service = rows("service").single()
        assertEquals("تعویض روغن", service.text("title"))
        assertEquals(LocalDate.now().toString(), service.text("date"))
        assertEquals(52000.0, service.number("mileage"))
        assertEquals(2_000_000.0, service.number("cost"))
        assertEquals("تعمیرگاه امید", service.text("garage"))
        assertTrue(service.text("photo").startsWith("data:image/jpeg;base64,"))
        assertEquals(62000.0, service.number("nextKm"))
        assertEquals(rows("car").single().id, service.vehicleId)
    }

    @Test fun savesFuelProblemAndBothInsurancesWithTheirChecks() {
        startHome()
        signIn("09120000704")
        addCar("تارا")
        click("گاراژ من")
        click("ثبت سوخت")
        type("مقدار سوخت (لیتر)", "۳۰")
        click("ذخیره")
        await("گاراژ من")
        // 30 litres are saved, and the record takes the default fuel title.
        assertEquals(30.0, rows("fuel").single().number("liters"))
        assertEquals("سوخت‌گیری", rows("fuel").single().text("title"))
        // A problem needs a title and a real Jalali date.
        click("گاراژ من")
        click("ثبت مشکل خودرو")
        // Saving with an empty title shows the title error, and the form stays open.
        click("ذخیره")
        await("عنوان را وارد کنید")
        type("عنوان مشکل *", "چراغ چک روشن شد")
        // Month 13 makes the date invalid: a format hint is shown, and saving is refused with the
        // invalid-date error.
        replace("تاریخ مشاهده", "۱۴۰۳/۱۳/۰۱")
        await("به صورت سال/ماه/روز وارد کنید")
        click("ذخیره")
        await("تاریخ معتبر وارد کنید")
        replace("تاریخ مشاهده", "۱۴۰۳/۰۲/۱۰")
        click("ذخیره")
        await("گاراژ من")
        // The Jalali date 1403/02/10 is stored as the ISO date 2024-04-29.
        assertEquals("2024-04-29", rows("problem").single().text("date"))
        // A record opened for editing and left with Back does not follow into the deck's new-record keys.
        click("گاراژ من")
        click("همهٔ سوابق")
        open("چراغ چک روشن شد")
        await("ویرایش اطلاعات")
        // Back leaves the edit form without saving. The check below confirms that the edited
        // problem does not carry over into the insurance form.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // The insurance key is put on the remote, then a third-party policy is read from its photo.
        click("گاراژ من")
        compose.onNodeWithContentDescription("سفارشی‌سازی چیدمان").performClick()
        // Slot 6 of the layout is replaced with the insurance action, which puts an insurance key
        // on the remote.
        click("۶ · دستیار")
        compose.onNodeWithTag("replace-action-insurance").performScrollTo().performClick()
        click("تمام")
        compose.onNodeWithTag("remote-key-بیمه").performClick()
        await("افزودن تصویر")
        // The insurance form opens blank: neither the edit heading nor the problem's title is on
        // screen.
        assertEquals(0, compose.onAllNodesWithText("ویرایش اطلاعات").fetchSemanticsNodes().size + compose.onAllNodesWithText("چراغ چک", substring = true).fetchSemanticsNodes().size)
        click("افزودن تصویر")
        answer(photo())
        click("تکمیل خودکار فرم")
        // Reading the photo fills in an expiry one day short of a year from today, shown as a
        // Jalali date.
        await(PersianDate.display(LocalDate.now().plusYears(1).minusDays(1).toString()))
        type("شرکت بیمه", "آسیا")
        click("ذخیره")
        await("گاراژ من")
        click("گاراژ من")
        compose.onNodeWithTag("remote-key-بیمه").performClick()
        click("بیمه بدنه")
        type("ارزش بیمه‌شده خودرو (تومان)", "۹۰۰۰۰۰۰۰۰")
        click("ذخیره")
        await("گاراژ من")
        // Splits the insurance rows by category "third"; each side must hold exactly one policy.
        val (third, body) = rows("insurance").partition { it.text("category") == "third" }
        assertEquals("شخص ثالث", third.single().text("title"))
        assertEquals(LocalDate.now().plusYears(1).minusDays(1).toString(), third.single().text("expiry"))
        assertEquals("آسیا", third.single().text("company"))
        assertTrue(third.single().text("photo").startsWith("data:image/jpeg;base64,"))
        assertEquals("بیمه بدنه", body.single().text("title"))
        // 900,000,000 toman is stored as the number 9e8, and the second policy does not take the
        // first one's company.
        assertEquals(9e8, body.single().number("insured"))
        // The second policy opened blank, and the problem left for the insurance key is as it was.
        assertEquals("", body.single().text("company"))
        assertEquals(listOf("چراغ چک روشن شد", "2024-04-29"), rows("problem").single().let { listOf(it.text("title"), it.text("date")) })
    }

    // Native graphics, so the card is really drawn and written as a PNG.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun savesTheVehicleCardAsAPng() {
        startHome()
        addCar("کوییک")
        click("کارت ماشین من")
        compose.onNodeWithContentDescription("پیش‌نمایش کارت خودرو").assertExists()
        click("نمایش کارکرد")
        click("ذخیرهٔ کارت PNG")
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(30_000) { shadow.peekNextStartedActivityForResult() != null }
        // The save-document request must suggest this file name in EXTRA_TITLE.
        assertEquals("motyar-my-car.png", shadow.peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/motyar-my-car.png")
        // The shadow's output stream receives the bytes the app writes to the chosen Uri.
        shadowOf(compose.activity.contentResolver).registerOutputStream(uri, file)
        answer(Intent().setData(uri))
        await("کارت ذخیره شد")
        val png = file.toByteArray()
        // The first four bytes must be the PNG signature; masking with 0xFF turns each signed byte
        // into 0 to 255 before the comparison.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xFF })
        // The card is decoded back and must measure 960×1120 pixels.
        assertEquals(960 to 1120, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size).let { it.width to it.height })
    }

    @Test fun savesATripChecklistAndOpensItAgain() {
        startHome()
        addCar("ساینا")
        click("گاراژ من")
        click("مسیریاب و سفر")
        // None of the seven checks is ticked at first; ticking the first two raises the count to
        // 2.
        await("۰ از ۷ مورد را خودت تأیید کرده‌ای")
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        type("مقصد", "مشهد")
        type("مسافت کل سفر (کیلومتر)", "۹۰۰")
        // The readiness card follows the ticks and knows what the car's records lack.
        await("۲ از ۷ مورد را خودت تأیید کرده‌ای")
        await("• سوابق سرویس")
        // Once the distance is entered, it no longer appears among the missing items, while the
        // missing service records still do.
        compose.onAllNodesWithText("• مسافت کل سفر").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        click("ذخیره\u0654 چک\u200cلیست")
        compose.waitUntil(30_000) { rows("trip").isNotEmpty() }
        val trip = rows("trip").single()
        assertEquals("مشهد", trip.text("destination"))
        assertEquals(900.0, trip.number("distanceKm"))
        // Exactly two checks are stored as true in the "checks" object.
        assertEquals(2, trip.json().getJSONObject("checks").let { c -> c.keys().asSequence().count { c.getBoolean(it) } })
        // The passport lists the trip; opening it shows the saved checklist again.
        click("خانه")
        click("گاراژ من")
        click("ساینا")
        open("برنامهٔ سفر · مشهد")
        await("۲ از ۷ مورد را خودت تأیید کرده‌ای")
        // The reopened trip shows the second check ticked again.
        compose.onAllNodes(isToggleable())[1].assertIsOn()
        await("مشهد")
        // A newer copy of the open trip arrives, as a sync brings one: the form follows it, and
        // saving keeps its destination and distance.
        runBlocking { vm().repo.dao.put(trip.copy(payload = trip.json().put("destination", "شیراز").put("distanceKm", 1200).toString(), version = 1, dirty = false)) }
        await("شیراز")
        click("ذخیره\u0654 چک\u200cلیست")
        // Saving marks the row dirty again for sync, and it keeps the values that came with the
        // newer copy.
        compose.waitUntil(30_000) { rows("trip").single().dirty }
        assertEquals("شیراز" to 1200.0, rows("trip").single().let { it.text("destination") to it.number("distanceKm") })
    }
}
