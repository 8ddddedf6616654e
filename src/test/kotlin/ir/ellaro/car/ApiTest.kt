/*
 * Checks the Api client against a StubServer that is started once for the class and whose URL is
 * published in the "motyar.api" system property. The single test walks the phone sign-in: it
 * requests a code, hits the cooldown, sends a wrong code, then calls the profile once without a
 * token and once with one. Failures arrive as ApiError; the failure helper turns a thrown ApiError
 * into a value so that its status, retry hint, message and JSON body can be asserted.
 */
package ir.ellaro.car

import androidx.test.core.app.ApplicationProvider
import ir.ellaro.car.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer().start(); System.setProperty("motyar.api", server.url) }
        @AfterClass @JvmStatic fun stop() { server.stop(); System.clearProperty("motyar.api") }
    }

    private val tokens = TokenStore(ApplicationProvider.getApplicationContext())
    private val api = Api(tokens)

    /**
     * If the block returns, fail() throws an AssertionError, which is not an ApiError and so
     * escapes the catch. The extra throw gives the try branch the type Nothing, which lets the
     * whole expression have the type ApiError.
     */
    private fun failure(block: suspend () -> Unit): ApiError = runBlocking {
        try { block(); fail("expected an ApiError"); throw AssertionError() } catch (e: ApiError) { e }
    }

    @Test fun signInSendsTheTokenAndErrorsCarryTheirBody() = runBlocking {
        val phone = "09120000001"
        api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone))
        // a second request inside the cooldown is refused with a Retry-After
        val busy = failure { api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone)) }
        assertEquals(429, busy.status)
        assertTrue((busy.retryAfterSeconds ?: 0) > 0)
        val wrong = failure { api.call("/v1/auth/verify", "POST", JSONObject().put("phone", phone).put("code", "0")) }
        assertTrue(wrong.status in 400..499)
        // Besides a status in the 4xx range, the error must carry a non-blank message and the
        // server's JSON body with its "detail" field.
        assertTrue(wrong.message!!.isNotBlank() && wrong.body.has("detail"))
        // without a token the profile is refused; with one it is the signed-in user
        assertEquals(401, failure { api.call("/v1/me") }.status)
        // lastCode returns the code the stub server recorded for this phone, so the correct code
        // is used without an SMS.
        val done = api.call("/v1/auth/verify", "POST", JSONObject().put("phone", phone).put("code", server.lastCode(phone)))
        tokens.setToken(done.getString("token"))
        // The id from /v1/me matches the user returned by verify only when the token stored in
        // TokenStore is what authenticates the call.
        assertEquals(done.getJSONObject("user").getString("id"), api.call("/v1/me").getString("id"))
    }
}
