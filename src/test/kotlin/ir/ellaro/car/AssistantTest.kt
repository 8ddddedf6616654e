/*
 * Drives the assistant features end to end through MainActivity with AppRule's stub server:
 * sign-in gating in the chat, history and threads kept per car, voice input and reading aloud, the
 * conversation drawer, turning replies into records and reminders, analysis, care guides, the
 * daily companion welcome, the symptom journey, support tickets and the remote deck's assistant
 * key. Helpers go into CarViewModel and its repo to sign in, add cars and read stored rows.
 * Robolectric shadows answer the image picker, the speech recognizer and text-to-speech. Every
 * wait runs on the compose clock for up to 10 seconds, because rows and server replies arrive
 * asynchronously.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ir.ellaro.car.stub.answerTicket
import ir.ellaro.car.stub.ticketJson
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so that each use reads the server that AppRule holds for the current test.
     */
    private val server get() = app.server

    private fun vm() = ViewModelProvider(compose.activity)[CarViewModel::class.java]
    private fun awaitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // Scrolled into view first where the node sits in a scrolling page; the click goes to the node
    // itself, so a status snackbar passing over it cannot take it.
    private fun click(text: String) { awaitText(text); compose.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
    private fun tab(label: String) { compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick(); compose.waitForIdle() }
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)
    /**
     * Assumes a single editable field on screen; onNode fails the test when none or several match.
     */
    private fun input() = compose.onNode(hasSetTextAction())
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Reads every record of the current space straight from the DAO, including soft-deleted ones,
     * without waiting for the UI flow.
     */
    private fun rows() = runBlocking { vm().repo.dao.all(vm().repo.space.value) }

    /** The intro ends by itself; the first start offers the tour, then the companion's daily welcome. */
    private fun startHome(keepWelcome: Boolean = false) {
        click("فعلاً وارد خانه می‌شم")
        awaitText("گاراژ من")
        // The last click dismisses the daily welcome; a test that checks the welcome passes
        // keepWelcome to leave it open.
        if (!keepWelcome) click("امروز هم بعداً")
    }

    /** Signs in as the login dialog would, with the code the server replacement logged. */
    private fun signIn(phone: String): String = runBlocking {
        // Requests a code and then logs in the way the dialog would; the !! fails the test if the
        // server recorded no code for the phone. The space value returned after login is used as
        // the user key in thread scopes and server lookups.
        vm().repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        vm().repo.login(phone, server.lastCode(phone)!!)
        vm().repo.space.value
    }

    // The rows flow is collected on the main thread, so the wait goes through the compose clock.
    private fun addCar(data: JSONObject): Record = runBlocking { vm().save("car", "", data) }.also { r -> compose.waitUntil(10_000) { vm().rows.value.any { it.id == r.id } } }

    /** Answers the image picker the app just started with a small PNG, as the system's picker would. */
    private fun answerPicker() {
        val uri = Uri.parse("content://media/external/images/1")
        // A 40×30 RGB image encoded as PNG by ImageIO and served from a fixed content Uri.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // Takes the pending activity-for-result request, so this call must come after the app has
        // launched the picker.
        val picked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        shadowOf(compose.activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun ask(text: String, expect: String) {
        // The field takes text again once the previous request has ended.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        input().performTextInput(text)
        compose.onNodeWithContentDescription("ارسال").performSemanticsAction(SemanticsActions.OnClick)
        awaitText(expect)
    }

    @Test fun chatSendsAGuestToLoginThenRepliesWithHistoryAndContextAndKeepsTheThreadPerCar() {
        startHome()
        tab("دستیار")
        input().performTextInput("روغن موتور کی عوض شود؟")
        compose.onNodeWithContentDescription("ارسال").performClick()
        compose.waitForIdle()
        // A guest who sends a message gets the login dialog instead of a reply.
        assertTrue(vm().auth.visible)
        // auth.visible is UI state, so it is changed on the UI thread.
        compose.runOnUiThread { vm().auth.visible = false }
        val user = signIn("09350000001")
        val car = addCar(JSONObject().put("title", "پژو ۲۰۶").put("mileage", 90000))
        awaitText("۵ درخواست باقی‌مانده امروز")
        // The only toggleable node on this screen is switched on before the image is attached and
        // the question is sent.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("افزودن تصویر").performClick()
        answerPicker()
        awaitText("تصویر با پیام بعدی ارسال می‌شود")
        ask("روغن موتور کی عوض شود؟", "سابقه بررسی شد")
        awaitText("کیلوبایت رسید")
        // The notice about the staged image is gone once the image has gone out with the message.
        assertEquals(0, compose.onAllNodesWithText("تصویر با پیام بعدی ارسال می‌شود").fetchSemanticsNodes().size)
        // a follow-up without a subject goes with the history and continues the earlier one
        ask("از کی شروع کنم؟", "در ادامهٔ گفتگو دربارهٔ روغن موتور")
        awaitText("۳ درخواست باقی‌مانده امروز")
        // The stub server counts two assistant requests for this user, which matches the remaining
        // daily count dropping from 5 to 3.
        assertEquals(2, server.users.getValue(user).aiUsed)
        // Leaving the tab and coming back rebuilds the assistant screen, which must restore the
        // thread with the last question.
        tab("خانه"); tab("دستیار")
        awaitText("از کی شروع کنم؟")
        // Threads are kept per user and car under "user:carId"; single() requires that exactly one
        // thread was saved.
        val saved = ConversationLibrary(compose.activity.getSharedPreferences("chat", 0), "$user:${car.id}").all().single()
        // Four messages: two questions and two replies. The title is taken from the first
        // question.
        assertEquals(4, saved.getJSONArray("messages").length())
        assertEquals("روغن موتور کی عوض شود؟", saved.getString("title"))
    }

    @Test fun voiceFillsTheInputFromTheRecognizerAndTheReplyIsReadAloud() {
        // Robolectric's text-to-speech shadow reports a language as available only after it has
        // been registered.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("fa-IR"))
        startHome()
        signIn("09350000002")
        // Starting a conversation from home launches the recognizer in fa-IR and also moves the
        // route to the assistant.
        click("شروع گفتگو")
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        assertEquals("fa-IR", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals("assistant", vm().route.value)
        // The recognizer's answer arrives as the EXTRA_RESULTS list; its single entry fills the
        // input.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("باتری ماشین ضعیف شده")))
        compose.waitForIdle()
        input().assert(hasText("باتری ماشین ضعیف شده"))
        compose.onNodeWithContentDescription("ارسال").performClick()
        awaitText("یادآور پیشنهادی")
        // the phone's engine reports it is up; the speaker then takes the Persian voice
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not finish initialising by itself, so onInit is called by hand
        // and the main looper is drained to run the work it posts.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithContentDescription("خواندن با صدا").performClick()
        assertTrue(shadowOf(tts).lastSpokenText.contains("یادآور پیشنهادی: بررسی باتری و برق"))
    }

    @Test fun theDrawerOpensRenamesPinsArchivesRestoresDeletesSearchesAndStartsThreads() {
        startHome()
        // Threads of a guest with no car are kept under the "guest:general" scope.
        val library = ConversationLibrary(compose.activity.getSharedPreferences("chat", 0), "guest:general")
        val brake = library.create(); library.save(brake, listOf("user" to "صدای ترمز جلو", "assistant" to "لنت را ببین"))
        val oil = library.create(); library.save(oil, listOf("user" to "روغن موتور", "assistant" to "سطح روغن"))
        // A third, empty thread is created too; after brake is deleted, all() lists only oil, so
        // the empty thread does not appear in the listing.
        library.create()
        fun item(id: String) = library.all().single { it.getString("id") == id }
        tab("دستیار")
        click("☰")
        // The search hides the oil thread, so only the brake thread's title is on screen.
        field("جستجو در گفتگوها").performTextInput("لنت")
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("روغن موتور").fetchSemanticsNodes().size)
        click("صدای ترمز جلو")
        awaitText("لنت را ببین")
        // Opening a thread from the drawer makes it the library's active thread.
        assertEquals(brake, library.active())
        click("☰")
        // The query is typed again so that only the brake thread is listed, and the action buttons
        // clicked next can belong only to it.
        field("جستجو در گفتگوها").performTextInput("لنت")
        click("تغییر نام")
        compose.onNode(hasSetTextAction() and hasText("صدای ترمز جلو")).performTextReplacement("ترمز جلو")
        click("ذخیره")
        assertEquals("ترمز جلو", item(brake).getString("title"))
        click("سنجاق کردن")
        assertTrue(item(brake).getBoolean("pinned"))
        // Pinning moves the thread to the top of all().
        assertEquals(brake, library.all().first().getString("id"))
        click("بایگانی")
        assertTrue(item(brake).getBoolean("archived"))
        // The switch shows the archived shelf, where the thread can be restored; the second switch
        // click goes back to the live shelf.
        compose.onNode(role(Role.Switch)).performClick()
        click("بازگردانی")
        assertFalse(item(brake).getBoolean("archived"))
        compose.onNode(role(Role.Switch)).performClick()
        click("حذف")
        // Delete asks for confirmation, and only the second click removes the thread.
        click("حذف گفتگو")
        assertEquals(listOf(oil), library.all().map { it.getString("id") })
        click("گفتگوی جدید")
        assertFalse(library.active() in listOf(brake, oil))
    }

    @Test fun aReplyIsCopiedSavedAsAProblemRecordAndTurnedIntoAServiceReminder() {
        startHome()
        signIn("09350000004")
        val car = addCar(JSONObject().put("title", "پراید").put("mileage", 90000))
        tab("دستیار")
        compose.onNode(isToggleable()).performClick()
        ask("روغن موتور را کی عوض کنم؟", "یادآور پیشنهادی: بررسی روغن موتور در کیلومتر")
        // Index 1 is the assistant's turn, the stored reply that the copy and save actions must
        // use unchanged.
        val reply = ConversationLibrary(compose.activity.getSharedPreferences("chat", 0), "${vm().repo.space.value}:${car.id}").all().single().getJSONArray("messages").getJSONObject(1).getString("content")
        compose.onNodeWithContentDescription("کپی").performClick()
        assertEquals(reply, compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        click("ذخیره این گزارش در سوابق")
        compose.waitUntil(10_000) { rows().any { it.kind == "problem" } }
        assertEquals(reply, rows().single { it.kind == "problem" }.text("note"))
        click("اضافه به یادآور")
        compose.waitUntil(10_000) { vm().route.value == "service-new" }
        click("ادامه")
        // The label contains U+0654 after its first word, so the text passed to click must contain
        // the same code point.
        click("ذخیره\u0654 سرویس")
        compose.waitUntil(10_000) { rows().any { it.kind == "service" } }
        val service = rows().single { it.kind == "service" }
        assertEquals("بررسی روغن موتور", service.text("title"))
        // With the car at 90,000 km, the reminder saved from the reply is due at 95,000 km and six
        // months from today, and it is tied to that car.
        assertEquals(95000.0, service.number("nextKm"))
        assertEquals(LocalDate.now().plusMonths(6).toString(), service.text("nextDate"))
        assertEquals(car.id, service.vehicleId)
    }

    @Test fun analysisSendsSymptomsAndRecordsWithConsentAndShowsTheReport() {
        startHome()
        signIn("09350000005")
        val car = addCar(JSONObject().put("title", "سمند").put("mileage", 120000))
        // The seeded service's nextDate of 2024-01-01 has already passed, which the report must
        // flag as overdue.
        runBlocking { vm().save("service", car.id, JSONObject().put("title", "تعویض تسمه").put("date", "2023-01-01").put("nextDate", "2024-01-01")) }
        click("تحلیل خودرو")
        field("علائم و توضیحات").performTextInput("صدای ترمز هنگام توقف")
        // The report button stays disabled until the toggle is switched on.
        compose.onNodeWithText("ساخت گزارش تحلیل").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        click("ساخت گزارش تحلیل")
        awaitText("گزارش تحلیل")
        awaitText("موعد «تعویض تسمه» در 2024-01-01 گذشته است.")
        awaitText("فوری: پیش از رانندگی بیشتر بررسی شود")
        awaitText("نشانه‌های گفته‌شده به ترمز مربوط است.")
    }

    @Test fun careGuidesAndTheSafetySheetHandTheirQuestionToTheChat() {
        startHome()
        // The label contains a zero-width non-joiner (U+200C), so the text passed to click must
        // contain it as well.
        click("چراغ\u200cهای هشدار")
        click("فشار روغن")
        click("با دستیار بررسی می‌کنم")
        assertEquals("assistant", vm().route.value)
        // A care guide hands a drafted question to the chat input and moves the route to the
        // assistant.
        input().assert(hasText("دربارهٔ فشار روغن راهنمایی کن", substring = true))
        tab("خانه")
        click("چراغ\u200cهای هشدار")
        click("ماشین جوش آورده")
        // For a safety problem the start button stays disabled until the checkbox is ticked; the
        // drafted question then includes the problem.
        compose.onNodeWithText("شروع پرسش‌های دستیار").assertIsNotEnabled()
        compose.onNode(isToggleable() and role(Role.Checkbox)).performClick()
        compose.onNodeWithText("شروع پرسش‌های دستیار").assertIsEnabled()
        click("شروع پرسش‌های دستیار")
        input().assert(hasText("ماشین جوش آورده. در محل امن هستم.", substring = true))
    }

    @Test fun theCompanionWelcomesOnceADayAndItsSwitchesAreKept() {
        startHome(keepWelcome = true)
        awaitText("همراهت هستم.")
        click("بنویس")
        assertEquals("assistant", vm().route.value)
        val prefs = compose.activity.getSharedPreferences(COMPANION_PREFS, 0)
        // The welcome is remembered per user as today's ISO date under "seen:guest".
        assertEquals(LocalDate.now().toString(), prefs.getString("seen:guest", ""))
        // Recreating the activity rebuilds the UI; since today is already recorded, the welcome is
        // not shown again.
        compose.activityRule.scenario.recreate()
        tab("خانه")
        awaitText("گاراژ من")
        assertEquals(0, compose.onAllNodesWithText("همراهت هستم.").fetchSemanticsNodes().size)
        click("چراغ\u200cهای هشدار")
        // Runs the second switch before the first; afterwards "spoken" is true and "welcome"
        // false, the reverse of the defaults the asserts read with.
        compose.onAllNodes(role(Role.Switch))[1].also { runCatching { it.performScrollTo() } }.performClick()
        compose.onAllNodes(role(Role.Switch))[0].performClick()
        compose.waitForIdle()
        assertTrue(prefs.getBoolean("spoken", false))
        assertFalse(prefs.getBoolean("welcome", true))
    }

    @Test fun theSymptomJourneySavesAProblemOrDraftsTheQuestionForTheChat() {
        startHome()
        val car = addCar(JSONObject().put("title", "تیبا"))
        // Walks the symptom journey to the review step; it is used once to save a problem and once
        // to hand a question to the chat.
        fun steps() { click("ماشینم مشکل داره"); click("ترمز"); click("لرزش"); click("هنگام ترمز"); click("مرور نشانه‌ها") }
        steps()
        field("توضیح").performTextInput("از دیروز")
        click("ادامه برای ثبت در پرونده")
        compose.waitUntil(10_000) { rows().any { it.kind == "problem" } }
        val problem = rows().single { it.kind == "problem" }
        // The title joins the chosen system and symptom with " · ", and the note ends with the
        // condition and the typed description on separate lines.
        assertEquals("ترمز · لرزش", problem.text("title"))
        assertEquals(car.id, problem.vehicleId)
        assertTrue(problem.text("note").contains("شرایط بروز: هنگام ترمز\nتوضیح: از دیروز"))
        // Saving the problem leads to the history screen.
        assertEquals("history", vm().route.value)
        tab("خانه")
        steps()
        click("از دستیار هوشمند برای مرتب کردن علل کمک بگیر")
        assertEquals("assistant", vm().route.value)
        // The second run hands a draft question that names the car to the chat input instead of
        // saving.
        input().assert(hasText("برای تیبا این نشانه‌ها را دارم", substring = true))
    }

    @Test fun aTicketIsOpenedAnsweredRepliedToWithAnImageClosedAndReopened() {
        startHome()
        signIn("09350000008")
        click("پشتیبانی")
        click("تیکت تازه")
        field("موضوع").performTextInput("پرداخت ناموفق")
        field("شرح مسئله").performTextInput("مبلغ کم شد ولی اشتراک فعال نشد")
        click("ارسال تیکت")
        awaitText("همهٔ تیکت‌ها")
        // The new ticket is read through the API, where it is the user's only ticket and so sits
        // at index 0.
        val id = runBlocking { vm().repo.api.call("/v1/support") }.getJSONArray("tickets").getJSONObject(0).getString("id")
        // answerTicket makes the stub server add a support reply to the ticket.
        server.answerTicket(id, "لطفاً رسید پرداخت را بفرست")
        click("به‌روزرسانی")
        awaitText("لطفاً رسید پرداخت را بفرست")
        awaitText("پاسخ داده شد")
        // the picker hands back a photo, which goes with the reply
        click("افزودن تصویر")
        answerPicker()
        awaitText("تغییر تصویر")
        field("پاسخ تو").performTextInput("این هم رسید")
        click("ارسال پاسخ")
        // Three messages: the opening text, the support answer and the user's reply with its
        // photo.
        compose.waitUntil(10_000) { server.ticketJson(id)!!.getJSONArray("messages").length() == 3 }
        val last = server.ticketJson(id)!!.getJSONArray("messages").getJSONObject(2)
        assertEquals("این هم رسید", last.getString("text"))
        assertTrue(last.getString("image").startsWith("data:image/"))
        click("مسئله حل شد؛ بستن تیکت")
        awaitText("این تیکت بسته است")
        // Closing sets the server's status to "closed", and reopening sets it back to "open" and
        // brings the reply field back.
        assertEquals("closed", server.ticketJson(id)!!.getString("status"))
        click("بازکردن دوباره\u0654 تیکت")
        awaitText("ارسال پاسخ")
        assertEquals("open", server.ticketJson(id)!!.getString("status"))
    }

    @Test fun supportAsksAGuestToSignInAndOffersRetryAfterAFailedLoad() {
        startHome()
        click("پشتیبانی")
        awaitText("برای پیگیری تیکت وارد شو")
        click("ورود با موبایل")
        assertTrue(vm().auth.visible)
        compose.runOnUiThread { vm().auth.visible = false }
        // the session ends on the server before the list loads, so the load fails
        val user = signIn("09350000009")
        val token = vm().repo.tokens.token()
        // Removing the token from the stub server's map ends the session, so the ticket list loads
        // with an invalid-session error.
        server.tokens.remove(token)
        awaitText("تلاش دوباره")
        awaitText("نشست معتبر نیست")
        // Putting the token back for the same user lets the retry load the empty list.
        server.tokens[token] = server.users.getValue(user)
        click("تلاش دوباره")
        awaitText("هنوز تیکتی نداری")
    }

    @Test fun theRemoteDecksAssistantKeyOpensTheWindowOverTheGarage() {
        startHome()
        signIn("09350000010")
        click("گاراژ من")
        // The key's test tag joins its action id and label with no separator.
        compose.onNodeWithTag("remote-key-assistantدستیار").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("بستن دستیار").fetchSemanticsNodes().isNotEmpty() }
        // The assistant window opens over the garage, so the route stays on the garage both while
        // it is open and after it closes.
        assertEquals("garage", vm().route.value)
        ask("لاستیک جلو کم باد است", "یادآور پیشنهادی: بررسی لاستیک")
        compose.onNodeWithContentDescription("بستن دستیار").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("یادآور پیشنهادی", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals("garage", vm().route.value)
    }
}
