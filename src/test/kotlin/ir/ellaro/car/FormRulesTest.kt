/*
 * Checks the validation rules behind the car and record forms, the date field, service merging,
 * photo import and the trip review, each on the function or composable that applies it. The
 * composable tests mount one form in a plain activity, type into fields found by their visible
 * labels, press save, and then read either the error text on screen or the kind and JSON the save
 * callback received. The pure rules (serviceBasicsError, mergeNextService, reviewTrip) are called
 * directly with Record rows built from JSON payload strings. Photos are served from PNG bytes that
 * a shadow content resolver hands out, and their size is read back after readPhoto returns.
 */
package ir.ellaro.car

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules the car and record forms rest on, each checked on the piece that holds it. */
@RunWith(RobolectricTestRunner::class)
class FormRulesTest {
    /**
     * Application context shared by the view models, the shadow package manager and the shadow
     * content resolver used below.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The bare composables need a plain activity, which the app's manifest does not declare.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Runs before the compose rule (order 1), so the activity is registered by the time that
        // rule tries to launch it; with the orders swapped, the launch would run first.
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Matches by substring, so an error message is found even when it sits inside a longer text
     * node; it returns false instead of throwing when nothing matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The scroll is wrapped in runCatching because performScrollTo fails on a node with no
     * scrollable ancestor, such as the DateInput mounted in a bare Column below.
     */
    private fun field(label: String) = compose.onNodeWithText(label, substring = true).apply { runCatching { performScrollTo() } }
    /**
     * waitForIdle lets the click's save callback run before the test reads the captured result.
     */
    private fun save() { compose.onNodeWithText("ذخیره").performScrollTo().performClick(); compose.waitForIdle() }

    @Test fun recordFormRefusesBadNumbersMissingDaysAndFranchiseOverAHundred() {
        val vm = CarViewModel(app)
        var saved: Pair<String, JSONObject>? = null
        var kind by mutableStateOf("problem")
        // key(kind) throws away the form's remembered state whenever kind changes, so the fuel and
        // insurance forms later in this test start with empty fields.
        compose.setContent { key(kind) { LegacyRecordForm(kind, null, null, vm, { k, o -> saved = k to o }, {}) } }
        field("عنوان مشکل *").performTextInput("لرزش فرمان")
        // "12.5.1" holds two decimal points, so it does not parse as a number and the save is
        // refused.
        field("کیلومتر").performTextInput("12.5.1")
        save()
        assertTrue(shows("مقدار عددی معتبر و مثبت وارد کنید"))
        // Persian digits are accepted: this value is stored as 12500.0 in the mileage field
        // checked below.
        field("کیلومتر").performTextReplacement("۱۲۵۰۰")
        // Month 7 of the Jalali calendar has 30 days, so day 31 is refused even though the text
        // has the right shape.
        field("تاریخ مشاهده").performTextReplacement("1403/07/31")
        save()
        assertTrue(shows("تاریخ معتبر وارد کنید"))
        assertNull(saved)
        field("تاریخ مشاهده").performTextReplacement("1403/07/30")
        save()
        assertEquals("problem", saved!!.first)
        assertEquals(12500.0, saved!!.second.getDouble("mileage"), 0.0)
        // Jalali 1403/07/30 is converted to ISO 2024-10-21 before it goes into the saved JSON.
        assertEquals("2024-10-21", saved!!.second.getString("date"))
        // A fuel record needs no title; an insurance one takes its title from the category.
        kind = "fuel"; saved = null
        compose.waitForIdle()
        // The fuel form saves without any typed input and gets a fixed title.
        save()
        assertEquals("سوخت‌گیری", saved!!.second.getString("title"))
        kind = "insurance"; saved = null
        compose.waitForIdle()
        compose.onNodeWithText("بیمه بدنه").performClick()
        // 120 percent is over the limit of 100, so the form shows the error and the callback is
        // not called.
        field("فرانشیز طبق بیمه‌نامه (درصد)").performTextInput("120")
        save()
        assertTrue(shows("درصد فرانشیز نمی‌تواند بیشتر از صد باشد"))
        assertNull(saved)
        field("فرانشیز طبق بیمه‌نامه (درصد)").performTextReplacement("10")
        save()
        assertEquals("بیمه بدنه", saved!!.second.getString("title"))
        assertEquals("body", saved!!.second.getString("category"))
    }

    @Test fun plateEditorBuildsThePlateAndTheCarFormRefusesAnIncompleteOne() {
        val vm = CarViewModel(app)
        var saved: JSONObject? = null
        compose.setContent { LegacyRecordForm("car", null, null, vm, { _, o -> saved = o }, {}) }
        field("نام نمایشی خودرو *").performTextInput("پژو")
        // Each part takes only its digits, Persian or Latin, up to its length.
        compose.onNodeWithContentDescription("دو رقم اول پلاک").performScrollTo().performTextInput("۱۲۳")
        compose.waitForIdle()
        compose.onNodeWithText("ب (B)").performClick()
        compose.onNodeWithContentDescription("سه رقم پلاک").performTextInput("3456")
        save()
        // The name, the first two digits, the letter and the three digits are filled but the Iran
        // code is empty, so the partial plate blocks the save.
        assertTrue(shows("همهٔ بخش‌های پلاک را کامل کنید یا پلاک را پاک کنید"))
        assertNull(saved)
        compose.onNodeWithContentDescription("کد ایران").performTextInput("67")
        save()
        // The saved plate joins the parts with spaces in this fixed order, and IranPlate.parse
        // reads the same string back as complete.
        assertEquals("12 ب 345 ایران 67", saved!!.getString("plate"))
        assertTrue(IranPlate.parse(saved!!.getString("plate")).complete)
        saved = null
        compose.onNodeWithText("حذف پلاک").performScrollTo().performClick()
        save()
        // A removed plate leaves no "plate" key in the saved JSON, not an empty value.
        assertEquals(false, saved!!.has("plate"))
    }

    @Test fun dateInputTurnsJalaliTextIntoIsoAndFlagsDaysThatDoNotExist() {
        val fields = mutableStateMapOf<String, String>()
        compose.setContent { Column { DateInput("تاریخ سرویس", fields, "date") } }
        field("تاریخ سرویس").performTextInput("۱۴۰۳/۱۲/۳۰")
        // 1403 is a leap year, so its 12/30 exists; it maps to 2025-03-20, and the Persian digits
        // are read as well.
        assertEquals("2025-03-20", fields["date"])
        // 1402 is not a leap year, so its Esfand has no 30th.
        field("تاریخ سرویس").performTextReplacement("1402/12/30")
        // An impossible day writes the marker "INVALID" into the map, which is how a form reading
        // the map can tell a bad date from an empty one.
        assertEquals("INVALID", fields["date"])
        assertTrue(shows("به صورت سال/ماه/روز وارد کنید"))
        field("تاریخ سرویس").performTextClearance()
        // Clearing the text stores an empty string, not a removed key.
        assertEquals("", fields["date"])
        compose.onNodeWithText("امروز").performClick()
        assertEquals(LocalDate.now().toString(), fields["date"])
        // A value filled from outside (the assistant) is shown in Jalali.
        fields["date"] = "2024-03-20"
        compose.waitForIdle()
        // 2024-03-20 is Jalali 1403/01/01 and is displayed with Persian digits.
        assertTrue(shows("۱۴۰۳/۰۱/۰۱"))
    }

    @Test fun serviceRulesCheckTheBasicsAndTheNextDue() {
        // An empty string means no error; mileage is optional when it is absent.
        assertEquals("", serviceBasicsError(mapOf("title" to "تعویض روغن", "date" to "2024-03-20")))
        assertEquals("عنوان سرویس را وارد کن", serviceBasicsError(mapOf("date" to "2024-03-20")))
        assertEquals("تاریخ معتبر وارد کن", serviceBasicsError(mapOf("title" to "x", "date" to "INVALID")))
        // A negative mileage is refused in the same way as text that does not parse.
        assertEquals("کیلومتر معتبر و مثبت وارد کن", serviceBasicsError(mapOf("title" to "x", "date" to "2024-03-20", "mileage" to "-5")))
        val service = Record("guest", "s1", "c1", "service", """{"title":"روغن","mileage":52000}""")
        // 62000 lies past the service's recorded 52000, so the merge accepts it and returns it in
        // the merged payload.
        assertEquals(62000.0, mergeNextService(service, service, JSONObject().put("nextKm", 62000)).getDouble("nextKm"), 0.0)
        // The next due must lie past this service's mileage, and needs a date or a km.
        assertThrows(IllegalArgumentException::class.java) { mergeNextService(service, service, JSONObject().put("nextKm", 52000)) }
        // An update with neither nextKm nor nextDate is refused.
        assertThrows(IllegalArgumentException::class.java) { mergeNextService(service, service, JSONObject()) }
        // A due set elsewhere meanwhile is not overwritten.
        val changed = service.copy(payload = """{"title":"روغن","mileage":52000,"nextKm":60000}""")
        // The first record already holds nextKm 60000, which the second lacks, so even an update
        // that only sets a date is refused.
        assertThrows(IllegalArgumentException::class.java) { mergeNextService(changed, service, JSONObject().put("nextDate", "2025-01-01")) }
    }

    private fun picture(width: Int, height: Int): Uri {
        // A blank bitmap is enough because only its dimensions are checked.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val bytes = java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The content URI exists only in the shadow resolver, which serves the PNG bytes each time
        // it is opened.
        val uri = Uri.parse("content://photos/${width}x$height.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    /**
     * Drops the data-URL prefix up to the comma, decodes the Base64 payload and returns the
     * decoded picture's pixel width and height.
     */
    private fun size(photo: String) = Base64.decode(photo.substringAfter(','), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }.let { it.width to it.height }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photosShrinkToAThousandPixelsAndAreRefusedWhenNotPictures() = runBlocking {
        val photo = readPhoto(app, picture(4000, 3000))
        assertTrue(photo.startsWith("data:image/jpeg;base64,"))
        // A 4000×3000 picture is scaled so its longer side becomes 1000, and the other side
        // becomes 3000 × 1000 / 4000 = 750; the result is a JPEG data URL.
        assertEquals(1000 to 750, size(photo))
        // A picture already under the limit keeps its size and is not enlarged.
        assertEquals(800 to 600, size(readPhoto(app, picture(800, 600))))
        val text = Uri.parse("content://photos/note.txt")
        shadowOf(app.contentResolver).registerInputStreamSupplier(text) { "not a picture".byteInputStream() }
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking inside
        // it.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { readPhoto(app, text) } }
        Unit
    }

    @Test fun tripReviewFindsNearDuesAndMissingData() {
        val soon = LocalDate.now().plusDays(5).toString()
        val later = LocalDate.now().plusDays(60).toString()
        val car = Record("guest", "c1", "c1", "car", """{"title":"پژو","mileage":50000}""")
        // The next change is 50250 − 50000 = 250 km away; its date is 60 days off, so only the
        // distance can make it due.
        val oil = Record("guest", "s1", "c1", "service", """{"title":"روغن","nextKm":50250,"nextDate":"$later"}""")
        val policy = Record("guest", "i1", "c1", "insurance", """{"title":"شخص ثالث","expiry":"$soon"}""")
        // This row belongs to car c2, so it is ignored even though its nextKm of 1 is long past.
        val other = Record("guest", "s2", "c2", "service", """{"title":"دیگری","nextKm":1}""")
        val rows = listOf(car, oil, policy, other)
        val long = reviewTrip(car, rows, 300.0, mapOf("ترمز" to true, "چراغ" to false))
        // 250 km to the oil change fit in a 300 km trip; the policy ends within 7 days.
        assertEquals(setOf("s1", "i1"), long.due.map { it.record.id }.toSet())
        assertEquals(emptyList<String>(), long.missing)
        // The checklist has two entries and one of them is true, which gives 1 checked of 2.
        assertEquals(1 to 2, long.checked to long.total)
        // A 200 km trip stops short of the 250 km left to the oil change, so only the policy
        // ending in 5 days is due.
        assertEquals(listOf("i1"), reviewTrip(car, rows, 200.0, emptyMap()).due.map { it.record.id })
        // Without mileage, service dues or a distance, the card says what is missing.
        val bare = car.copy(payload = """{"title":"پژو"}""")
        assertEquals(listOf("کارکرد فعلی خودرو", "سوابق سرویس", "موعد سرویس بعدی", "تاریخ معتبر بیمه", "مسافت کل سفر"), reviewTrip(bare, listOf(bare), null, emptyMap()).missing)
        // A NaN distance counts as no distance at all.
        assertEquals("مسافت کل سفر", reviewTrip(car, rows, Double.NaN, emptyMap()).missing.single())
    }
}
