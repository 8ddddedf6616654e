/*
 * Checks the account rules one at a time under Robolectric: normalising phone numbers, picking the
 * login code out of an SMS, deciding when a startup message is due, login-code cooldowns, receipt
 * restore, and turning store response codes into messages. The app's coroutines and binder
 * callbacks resume on the main looper, so tests drive them by pumping it with idleUntil. onMain
 * wraps a suspend block so its outcome comes back as a Result. The server that AppRule provides is
 * read back through lastCode to get the code sent to a number.
 */
package ir.ellaro.car

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.android.vending.billing.IInAppBillingService
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @get:Rule val rule = AppRule()
    private val app get() = ApplicationProvider.getApplicationContext<CarApp>()

    /** Lets the main looper run until [done]: the app's coroutines and binder callbacks land there. */
    private fun idleUntil(done: () -> Boolean) {
        // A ten-second wall-clock limit, so a condition that never comes true fails the test
        // through check instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        // Each pass runs the main looper's queued work and then sleeps 5 ms, so work on other
        // threads can post back.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }
    private fun <T> onMain(block: suspend () -> T): Result<T> {
        // runCatching inside the block keeps a thrown exception in the Result, so the job
        // completes normally and await below never throws.
        val job = CoroutineScope(Dispatchers.Main).async { runCatching { block() } }
        idleUntil { job.isCompleted }
        return runBlocking { job.await() }
    }
    /**
     * Requests a code through the raw api and logs in with the code the server recorded, which
     * bypasses the view model's cooldown checks. getOrThrow rethrows any failure.
     */
    private fun signIn(phone: String) = onMain {
        app.repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        app.repo.login(phone, rule.server.lastCode(phone)!!)
    }.getOrThrow()

    @Test fun iranMobileTakesTheUsualFormsOfANumberAndRefusesOthers() {
        // Persian digits, a +98 or 0098 prefix, a missing leading zero, spaces and dashes all
        // normalise to the same 11-digit form.
        listOf("09121234567", "۰۹۱۲۱۲۳۴۵۶۷", "+98 912 123 4567", "00989121234567", "9121234567", "0912-123-4567").forEach { assertEquals(it, "09121234567", iranMobile(it)) }
        // A wrong length, a leading 08, a 98 prefix one digit short, and a foreign country code
        // all give null.
        listOf("", "0912123456", "091212345678", "08121234567", "98912123456", "+1 912 123 4567").forEach { assertNull(it, iranMobile(it)) }
    }

    @Test fun otpExtractionTakesTheOneStandaloneCodeOfTheRightLength() {
        // Persian digits come back as ASCII digits, and the trailing hash line is not taken for a
        // code.
        assertEquals("482913", extractMotyarOtp("<#> کد ورود: ۴۸۲۹۱۳\nFA+9qCX9VSu", 6))
        // The same code repeated counts as one code.
        assertEquals("4829", extractMotyarOtp("کد 4829 است؛ دوباره: 4829", 4))
        // From here on null is expected for: two different codes, a code of the wrong length, a
        // code glued to letters, and a message longer than the limit.
        assertNull(extractMotyarOtp("کد 482913 یا 553311", 6))
        assertNull(extractMotyarOtp("کد 482913", 4))
        assertNull(extractMotyarOtp("سفارش A482913", 6))
        assertNull(extractMotyarOtp("کد 4829", 5))
        assertNull(extractMotyarOtp("کد 482913 " + "x".repeat(1200), 6))
    }

    @Test fun messageVisibleFollowsTheWindowTheFrequencyAndDismissals() {
        val today = "2026-12-16"
        fun v(active: Boolean = true, starts: Long = 0, ends: Long = 0, frequency: String = "once", seen: String = "", session: Boolean = false) =
            messageVisible(active, starts, ends, 1000, frequency, seen, today, session)
        // Now is 1000. A start after now hides the message and a start equal to now shows it. An
        // end equal to now hides it. 0 for either bound means that bound is not applied.
        assertTrue(v()); assertFalse(v(active = false)); assertFalse(v(starts = 1001)); assertTrue(v(starts = 1000)); assertFalse(v(ends = 1000)); assertTrue(v(ends = 1001))
        // A once message stays hidden after it has been seen on any earlier day.
        assertFalse(v(seen = "2026-12-01"))
        // A daily message shows again on a later day than the last seen day, but not on the same
        // day.
        assertTrue(v(frequency = "daily", seen = "2026-12-15")); assertFalse(v(frequency = "daily", seen = today))
        // A session message ignores the seen day and hides once this session has shown it. A seen
        // value of never also hides it.
        assertTrue(v(frequency = "session", seen = today)); assertFalse(v(frequency = "session", session = true)); assertFalse(v(frequency = "session", seen = "never"))
    }

    @Test fun codeRequestsHonourTheLocalCooldownAndTheServersRetryAfter() {
        val vm = CarViewModel(app)
        // requestCode runs on the view model's coroutine, so the helper waits for busy to drop
        // before the state is read.
        fun request(phone: String) { vm.auth.phone = phone; vm.requestCode(); idleUntil { !vm.auth.busy } }
        // Measured against SystemClock.elapsedRealtime, the clock that the looper's idleFor below
        // advances.
        fun left(deadline: Long) = remainingSeconds(deadline, SystemClock.elapsedRealtime())
        request("12345")
        // An invalid number is refused before any network call.
        assertEquals("شمارهٔ معتبر ایران را وارد کنید؛ مانند ۰۹۱۲۳۴۵۶۷۸۹", vm.auth.error)
        // Sent a moment ago from elsewhere: the server's 429 and its Retry-After become this number's cooldown.
        runBlocking { vm.repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", "09130000001")) }
        request("09130000001")
        assertFalse(vm.auth.codeStep); assertTrue(vm.auth.error, vm.auth.error.endsWith("ثانیه صبر کنید"))
        // The cooldown map is keyed by the normalised number, and 60 is the server's Retry-After.
        assertEquals(60, left(vm.auth.cooldowns.getValue("09130000001")))
        // A sent code starts the number's own cooldown, and a second request is refused on the phone.
        request("۰۹۱۳۰۰۰۰۰۰۲")
        // A sent code opens the code step with a 60-second resend wait and a 300-second expiry.
        assertTrue(vm.auth.codeStep); assertEquals(60, left(vm.auth.retryAt)); assertEquals(300, left(vm.auth.expiresAt))
        vm.auth.codeStep = false
        // The same number in ASCII digits is refused by the wait that the Persian-digit request
        // started, so normalising has to happen before the cooldown lookup.
        request("09130000002")
        assertEquals("برای ارسال دوباره تا پایان شمارش صبر کنید", vm.auth.error)
        // Once the code has expired on the phone's clock it is not sent.
        vm.auth.code = rule.server.lastCode("09130000002")!!
        // Moving the looper clock 301 seconds passes the 300-second expiry without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))
        vm.verifyCode()
        assertEquals("کد منقضی شده؛ کد تازه دریافت کنید", vm.auth.error)
        // The space stays guest, which shows the expired code never reached login.
        assertEquals("guest", vm.repo.space.value)
    }

    @Test fun restoreKeepsARefusedReceiptOnceUnderItsHashAndSkipsOtherPayloads() {
        signIn("09130000003")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val store = installMyket()
        // This purchase carries a fresh UUID as its payload. The one after it carries a payload
        // that is not UUID-shaped.
        val mine = store.grantPurchase(app.packageName, "motyar_plus_yearly", UUID.randomUUID().toString()).getStringExtra("INAPP_PURCHASE_DATA")!!
        store.grantPurchase(app.packageName, "motyar_plus_yearly", "not-an-order-id")
        val payments = StorePayments(activity, app.repo)
        // Refused receipts wait in this preference file, keyed by a hash of the purchase data.
        val pending = app.getSharedPreferences("market-pending-direct", 0)
        // Lowercase hex of the SHA-256 of the purchase JSON, two characters per byte, 64 in all.
        val key = MessageDigest.getInstance("SHA-256").digest(mine.toByteArray()).joinToString("") { "%02x".format(it) }
        // Two restores leave one key. The repeat lands under the same hash instead of adding a
        // second entry, and the purchase with the other payload is never stored.
        repeat(2) {
            payments.restore(); idleUntil { !payments.busy }
            assertTrue(payments.failed); assertEquals("این رسید به سفارش این حساب مربوط نیست", payments.message)
            assertEquals(setOf(key), pending.all.keys)
        }
        assertFalse(app.repo.user.value.optBoolean("premium"))
    }

    @Test fun storeResponseCodesBecomeTheirMessagesAndConsumeAcceptsOnlyDoneOrGone() {
        var code = 0
        // Every call answers with the current code, so one connection can test each code in turn.
        installMyket(object : IInAppBillingService.Stub() {
            // Billing support always answers 0, so connect succeeds whatever code is set.
            override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = 0
            override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?) = Bundle().apply { putInt("RESPONSE_CODE", code) }
            override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?) = Bundle().apply { putInt("RESPONSE_CODE", code) }
            override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) = Bundle().apply { putInt("RESPONSE_CODE", code) }
            override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?) = code
        })
        val market = MarketConnection(app)
        assertTrue(onMain { market.connect() }.isSuccess)
        // Codes 1, 4 and 7 have their own messages. Any other failing code, here 6, gets the
        // generic message with the number in brackets.
        mapOf(1 to "پرداخت لغو شد", 4 to "محصول در فروشگاه در دسترس نیست", 7 to "خرید ناتمام موجود است؛ بازیابی خرید را بزنید", 6 to "فروشگاه پاسخ موفق نداد (6)").forEach { (c, text) ->
            code = c
            assertEquals(text, onMain { market.intent("sku", "payload") }.exceptionOrNull()?.message)
        }
        // A 0 answer whose Bundle carries no buy intent is still an error.
        code = 0; assertEquals("فروشگاه صفحهٔ پرداخت معتبر نداد", onMain { market.intent("sku", "payload") }.exceptionOrNull()?.message)
        // 8 counts as success, as the test name says for an item already gone. 6 fails.
        code = 8; assertTrue(onMain { market.consume("token") }.isSuccess)
        code = 6; assertTrue(onMain { market.consume("token") }.isFailure)
        market.close()
    }
}
