/*
 * Drives the app through its Compose screens under Robolectric: login, logout, the account screen,
 * family sharing, paid membership, startup messages and the privacy sheet. AppRule applies first,
 * so its server exists before MainActivity starts. Tests then change the server's maps directly
 * and read back the view model's repository and its dao rows for each space. Waits pump the main
 * looper, because the app's coroutines resume there. Repository calls go through await on the IO
 * dispatcher, so a sync that holds the repository lock can finish. installMyket registers a
 * billing service with Robolectric, so the app's bind finds it.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IBinder
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import ir.ellaro.car.stub.Doc
import ir.ellaro.car.stub.User
import ir.ellaro.car.stub.account
import ir.mservices.market.MyketBillingStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What a test does to put the Myket stand-in on the phone: the store's package and its billing bind. */
internal fun installMyket(): MyketBillingStandIn = Robolectric.buildService(MyketBillingStandIn::class.java).create().get().also { installMyket(it.onBind(null)) }

/** The same with another billing binder in the store's place. */
internal fun installMyket(binder: IBinder) {
    val app = ApplicationProvider.getApplicationContext<CarApp>()
    // Without this package the app treats the store as absent. The membership test checks the
    // message shown before it is installed.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = MyketBillingStandIn.PACKAGE; applicationInfo = ApplicationInfo().apply { packageName = MyketBillingStandIn.PACKAGE } })
    val bind = Intent(MyketBillingStandIn.BIND).setPackage(MyketBillingStandIn.PACKAGE)
    // Robolectric hands this binder to any bindService call with a matching intent, so the app
    // talks to the given binder in-process.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(MyketBillingStandIn.PACKAGE, MyketBillingStandIn::class.java.name), binder)
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val app = AppRule()
    /**
     * Order 1 puts this rule inside AppRule, so the activity launches against the server that
     * AppRule set up.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val server get() = app.server

    /**
     * Scoped to the activity, so this is the same CarViewModel the screens use, not a new one.
     */
    private fun vm() = ViewModelProvider(compose.activity)[CarViewModel::class.java]
    private fun rows(space: String) = runBlocking { vm().repo.dao.all(space) }
    /**
     * A substring match on any node counts, including nodes in dialogs.
     */
    private fun seen(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [done] while the main looper runs: the app's own coroutines (vm.run, viewModelScope) resume there. */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun awaitText(text: String) = compose.waitUntil(20_000) { seen(text) }
    /** Clicks the first node showing [text] once it is enabled (buttons are disabled while an action runs). */
    private fun click(text: String) {
        // Waits for an enabled match first, because buttons stay disabled while an action runs.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling fails for a node outside a scrollable container, so that failure is ignored
        // and the click still happens.
        compose.onAllNodes(hasText(text, substring = true) and isEnabled())[0].also { runCatching { it.performScrollTo() } }.performClick()
    }
    /**
     * Matching the Tab role keeps a tab apart from other nodes with the same text.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    /**
     * Leaves the start screen as a guest and waits for the home screen's heading.
     */
    private fun startHome() { click("فعلاً وارد خانه می‌شم"); awaitText("گاراژ من") }

    /** Runs repository work off the main thread while the main looper keeps going: the repository's lock may be held by a sync that resumes there. */
    private fun <T> await(block: suspend Repository.() -> T): T {
        val repo = vm().repo
        // IO rather than Main, because the test thread pumps the main looper in until and a
        // main-dispatched job could not progress on its own.
        val job = CoroutineScope(Dispatchers.IO).async { repo.block() }
        until { job.isCompleted }
        return runBlocking { job.await() }
    }
    /** A signed-in account without the login dialog (the login job has its own test). */
    private fun signIn(phone: String): String = await {
        api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        login(phone, server.lastCode(phone)!!)
        user.value.getString("id")
    }
    /**
     * Logs out and then signs in, so one app can play two phones.
     */
    private fun switchTo(phone: String) = await { logout() }.let { signIn(phone) }

    @Test fun phoneLoginRefusesBadInputThenSignsInAndMovesGuestRecords() {
        startHome()
        val phone = "09120000101"
        // This number already has an account with a car synced from another phone; the login's sync brings it.
        val user = User("user-login", phone).also { server.users[it.id] = it }
        // A car that already belongs to that account on the server, as if synced from another
        // phone.
        server.docs["car-old"] = Doc("car-old", user.id).apply { kind = "car"; vehicleId = id; data = """{"title":"پراید قدیمی"}"""; version = 1 }
        await { save("car", "", JSONObject().put("title", "پژو مهمان")) }
        tab("حساب"); click("ورود با شمارهٔ موبایل")
        awaitText("ورود به حساب")
        // Four digits are not a full number, so the button stays disabled.
        compose.onNode(hasSetTextAction()).performTextInput("۰۹۱۲")
        compose.onNodeWithText("دریافت کد ورود").assertIsNotEnabled()
        // A full number typed in Persian digits is accepted.
        compose.onNode(hasSetTextAction()).performTextReplacement("۰۹۱۲۰۰۰۰۱۰۱")
        click("دریافت کد ورود")
        awaitText("فقط یک کد تا ورود")
        val code = server.lastCode(phone)!!
        // A full-length code submits on its own.
        compose.onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
        awaitText("کد واردشده درست نیست")
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        // Login must both switch the space to the account and close the dialog.
        until { vm().repo.space.value == user.id && !vm().auth.visible }
        // The guest car and the server's car both end up under the account's space.
        until { rows(user.id).map { it.text("title") }.toSet() == setOf("پژو مهمان", "پراید قدیمی") }
        // The guest space is left empty, so records are moved, not copied.
        assertTrue(rows("guest").isEmpty())
    }

    @Test fun anSmsRetrieverBroadcastFillsAndSubmitsTheCode() {
        startHome()
        val phone = "09120000102"
        tab("حساب"); click("ورود با شمارهٔ موبایل")
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        click("دریافت کد ورود")
        awaitText("فقط یک کد تا ورود")
        // Play services, the sender, holds the permission the app's receiver asks for.
        val context = ApplicationProvider.getApplicationContext<CarApp>()
        // Without this permission on the sender, the broadcast would not reach the app's receiver.
        shadowOf(context).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // The code goes in as Persian digits through fa, so the receiver has to find and convert
        // it before it submits the code.
        context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> موتیار\nکد ورود شما: ${fa(server.lastCode(phone)!!)}\nFA+9qCX9VSu"))
        until { vm().repo.space.value != "guest" }
        assertEquals(phone, vm().repo.user.value.getString("phone"))
    }

    @Test fun logoutReturnsToGuestAndKeepsTheAccountsRecordsOnThePhone() {
        startHome()
        // The token is kept so the test can check that the server revoked it.
        val id = signIn("09120000103"); val token = vm().repo.tokens.token()
        await { save("car", "", JSONObject().put("title", "سمند")) }
        tab("حساب"); click("خروج از حساب")
        awaitText("از حساب خارج می‌شوی؟")
        // The dialog's button is matched by exact text with a click action, apart from the account
        // screen's entry that contains the same word.
        compose.onNode(hasText("خروج") and hasClickAction()).performClick()
        until { vm().repo.space.value == "guest" }
        awaitText("ورود با شمارهٔ موبایل")
        assertFalse(server.tokens.containsKey(token))
        // The local token is cleared as well as revoked.
        assertEquals("", vm().repo.tokens.token())
        // The account's records stay under its id after logout.
        assertEquals(listOf("سمند"), rows(id).map { it.text("title") })
    }

    @Test fun accountScreenShowsTheProfileAndItsActionsWork() {
        startHome()
        val phone = "09120000104"; val id = signIn(phone)
        tab("حساب")
        // A new account expects its full daily quota of five. The version line reads
        // BuildConfig.VERSION_NAME.
        awaitText(fa(phone)); awaitText("دستیار هوشمند امروز: ۵ درخواست باقی مانده از ۵"); awaitText("نسخهٔ ${BuildConfig.VERSION_NAME} • مایکت")
        server.users[id]!!.name = "مریم"
        // A name changed on the server appears only after the refresh action.
        click("به‌روزرسانی وضعیت حساب"); awaitText("مریم")
        click("پشتیبان ابری و دریافت آخرین سوابق"); until { ShadowToast.getTextOfLatestToast() == "همگام‌سازی انجام شد" }
        click("تنظیمات و پشتیبان")
        // The reminder switch writes the flag ReminderWorker reads.
        compose.onNode(isToggleable() and hasAnySibling(hasText("اعلان روی گوشی"))).performScrollTo().performClick()
        // The default true means a missing key would fail, so the toggle must have written false.
        assertFalse(compose.activity.getSharedPreferences("reminders", 0).getBoolean("enabled", true))
        click("پشتیبان دستی")
        // The manual backup opens the system create-document picker, and the restore below opens
        // the open-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        click("ورود پشتیبان دستی")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        // A record whose push met a newer server copy shows both copies and the two choices.
        val remote = JSONObject().put("id", "car-x").put("vehicle_id", "car-x").put("kind", "car").put("data", JSONObject().put("title", "پژو پارس")).put("version", 2).put("deleted", false)
        // The local copy has version 1 and keeps the server copy in conflict. The screen shows
        // both straight from the dao, with no sync.
        runBlocking { vm().repo.dao.put(Record(id, "car-x", "car-x", "car", """{"title":"پژو"}""", 1, owner = id, conflict = remote.toString())) }
        awaitText("تغییر هم‌زمان: پژو"); awaitText("پذیرش سرور")
        click("خوش‌آمدگویی و راهنما")
        awaitText("گاراژت، همیشه همراهته.")
    }

    @Test fun familyInviteJoinListAndRemoveAMember() {
        startHome()
        // The server marks the owner premium before family sharing is opened.
        val owner = signIn("09120000105"); server.makePremium(owner)
        // Syncs so the car exists on the server for the member to join.
        await { save("car", "", JSONObject().put("title", "تیبا")); sync() }
        val car = rows(owner).single()
        tab("حساب"); click("خودروی خانوادگی")
        click("ساخت کد دعوت ۲۴ ساعته")
        // The code is the server's latest invite, waited for until it is on screen.
        compose.waitUntil(20_000) { server.account.invites.isNotEmpty() && seen(server.account.invites.keys.last()) }
        val code = server.account.invites.keys.last()
        // The label contains a zero-width non-joiner, written as an escape here, so it must match
        // exactly.
        click("اشتراک\u200cگذاری کد")
        val shared = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        // The chooser wraps a send intent whose text carries the invite code.
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
        // The invited member joins on their own phone (here: the same app, signed in as them).
        val member = switchTo("09120000115")
        // Typed in lowercase, so joining must not depend on the code's case.
        compose.onNode(hasSetTextAction()).performTextInput(code.lowercase())
        click("پیوستن به خودرو")
        // The member's space holds the owner's car, and owner still names the first account.
        until { rows(member).any { it.id == car.id && it.owner == owner } }
        // Back on the owner's phone a minute later, when a new login code may be sent.
        server.clock = { System.currentTimeMillis() + 61_000 }
        try { switchTo("09120000105") } finally { server.clock = System::currentTimeMillis }
        click("نمایش اعضا"); awaitText(fa("09120000115"))
        click("حذف عضو")
        // The member is gone from both the server's list and the screen.
        compose.waitUntil(20_000) { server.account.members[car.id].isNullOrEmpty() && !seen(fa("09120000115")) }
    }

    @Test fun membershipThroughTheStoreEndsUnpaid() {
        startHome()
        val id = signIn("09120000106")
        tab("حساب"); click("اشتراک پلاس")
        // Shown before the store's package is installed.
        awaitText("ابتدا مایکت را نصب یا به‌روز کنید")
        val store = installMyket()
        // The price comes from the store once it is present.
        click("دریافت دوباره قیمت"); awaitText("۴۹۰٬۰۰۰ تومان")
        // Restore finds nothing pending in the store account.
        click("بازیابی خرید قبلی از مایکت"); awaitText("خرید ناتمامی در حساب فعلی فروشگاه پیدا نشد")
        // Returns the request code of a fresh IntentSender launch. Comparing by identity with the
        // previous request tells a new launch from the last one.
        fun buy(): Int {
            val before = shadowOf(compose.activity).lastIntentSenderRequest
            click("خرید / تمدید با مایکت")
            until { shadowOf(compose.activity).lastIntentSenderRequest.let { it != null && it !== before } }
            return shadowOf(compose.activity).lastIntentSenderRequest.requestCode
        }
        // The store's payment screen answers; first the user backs out of it.
        var request = buy()
        // A canceled result stands for backing out of the payment screen.
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(request, Activity.RESULT_CANCELED, null) }
        awaitText("پرداخت لغو شد")
        // Then the store (a test's own call) reports a paid purchase, whose receipt the server refuses.
        request = buy()
        // The payload is the key of the last order the server registered for this user.
        val payload = server.account.orders.entries.last { it.value == id }.key
        val paid = store.grantPurchase(compose.activity.packageName, "motyar_plus_yearly", payload)
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(request, Activity.RESULT_OK, paid) }
        awaitText("امضای رسید فروشگاه تأیید نشد")
        assertFalse(server.users[id]!!.premium)
        // Neither the server nor the local user becomes premium.
        assertFalse(vm().repo.user.value.optBoolean("premium"))
    }

    @Test fun membershipWebPaymentOpensTheBrowserAndRecheckStaysUnpaid() {
        startHome()
        val id = signIn("09120000107")
        tab("حساب"); click("اشتراک پلاس")
        // The price label uses fa, so the test builds it the same way.
        click("پرداخت ${fa(490000)} تومان")
        until { shadowOf(compose.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The browser opens a payment page under the server's payments path.
        assertTrue(shadowOf(compose.activity).nextStartedActivity.dataString!!.startsWith(server.url + "/v1/payments/"))
        click("پرداخت کردم؛ بررسی و فعال‌سازی")
        // Rechecking without a confirmed payment only shows a toast and grants nothing.
        until { ShadowToast.getTextOfLatestToast()?.startsWith("پرداخت تأییدشده‌ای پیدا نشد") == true }
        assertFalse(server.users[id]!!.premium)
    }

    @Test fun startupMessagesShowOneAtATimeAndComeBackFromTheAccountSetting() {
        fun message(id: String, title: String, frequency: String) = JSONObject().put("id", id).put("revision", 1).put("active", true).put("starts", 0).put("ends", 0).put("frequency", frequency).put("title", title).put("body", "متن $title")
        // Two active messages with no window bounds; finally clears the list again.
        server.account.announcements += listOf(message("m1", "یادآوری بیمه", "once"), message("m2", "نسخهٔ تازه", "daily"))
        try {
            awaitText("یادآوری بیمه")
            // Only one message shows at a time, and the second waits until the first is closed.
            assertFalse(seen("نسخهٔ تازه"))
            compose.onNode(hasText("بستن") and hasClickAction()).performClick()
            awaitText("نسخهٔ تازه")
            click("دیگر نشان نده")
            compose.waitUntil(20_000) { !seen("نسخهٔ تازه") }
            startHome()
            val prefs = compose.activity.getSharedPreferences("engagement", 0)
            // Heartbeats are counted per installation id, and read as 0 until that id is stored.
            fun heartbeats() = prefs.getString("installation_id", null)?.let { server.account.heartbeats[it]?.getInt("count") } ?: 0
            until { heartbeats() == 1 }
            // Brings the startup messages back from settings, then closes the first and dismisses
            // the second, which leaves the screen as it was.
            fun showAgain() {
                click("نمایش دوبارهٔ پیام‌های آغاز برنامه"); awaitText("یادآوری بیمه")
                compose.onNode(hasText("بستن") and hasClickAction()).performClick(); click("دیگر نشان نده")
            }
            tab("حساب"); click("تنظیمات و پشتیبان")
            showAgain()
            // Telemetry off, then 15 minutes on: only the heartbeat after switching it back on is sent.
            compose.onNode(isToggleable() and hasAnySibling(hasText("ثبت آمار استفاده"))).performScrollTo().performClick()
            // With heartbeat_at at 0 the next heartbeat is due at once. Any showAgain while
            // telemetry is off would send one if the switch were ignored.
            prefs.edit().putLong("heartbeat_at", 0).commit()
            showAgain()
            compose.onNode(isToggleable() and hasAnySibling(hasText("ثبت آمار استفاده"))).performScrollTo().performClick()
            showAgain()
            until { heartbeats() >= 2 }
            // Waiting for at least two and then asserting exactly two means an extra heartbeat
            // fails the test.
            assertEquals(2, heartbeats())
        } finally { server.account.announcements.clear() }
    }

    @Test fun privacyOpensFromTheAccountScreenAndTheLoginSheet() {
        startHome()
        tab("حساب"); click("حریم خصوصی و استفاده از اطلاعات")
        // The sheet is recognised by its heading and a provider named in its text.
        awaitText("حریم شخصی و دسترسی‌ها"); awaitText("SMS.ir")
        click("متوجه شدم")
        // Closing the sheet removes its text before the login sheet is opened.
        compose.waitUntil(20_000) { !seen("SMS.ir") }
        click("ورود با شمارهٔ موبایل"); awaitText("ورود به حساب")
        // The sheet's own link: the dialog is the newest window.
        compose.onAllNodesWithText("حریم خصوصی و استفاده از اطلاعات").onLast().performClick()
        awaitText("SMS.ir")
    }
}
