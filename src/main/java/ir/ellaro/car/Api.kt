/*
 * Sends requests to the app server through one OkHttp client, adding a bearer token from
 * TokenStore when it is not blank. request runs the blocking call on the IO dispatcher and returns
 * the raw body text. On any non-success status it throws ApiError carrying the status, the body
 * parsed as JSON (an empty object if it is not JSON) and the Retry-After seconds. call and array
 * parse that text as an object or an array.
 */
package ir.ellaro.car

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Api(private val tokens: TokenStore) {

    /**
     * A connect longer than 20 seconds or a read gap longer than 90 makes execute throw an
     * IOException rather than ApiError.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    // The app's server; the system property "motyar.api" points runs and tests at another one.
    private val base = System.getProperty("motyar.api") ?: BuildConfig.API_BASE

    suspend fun request(path: String, method: String = "GET", data: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(base + path)
            // A blank token sends the request with no Authorization header.
            tokens.token().takeIf { it.isNotBlank() }?.let {
                builder.header("Authorization", "Bearer $it")
            }
            // OkHttp requires a body for POST, PUT and PATCH and rejects one on GET, so those get
            // JSON ({} when data is null) and others none.
            val body = if (method in listOf("POST", "PUT", "PATCH"))
                (data ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            else null
            builder.method(method, body)

            // The use block closes the response once its text is read, on both success and error.
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiError(
                        status = response.code,
                        body = runCatching { JSONObject(text) }.getOrDefault(JSONObject()),
                        retryAfterSeconds = response.header("Retry-After")?.toIntOrNull(),
                    )
                }
                text
            }
        }

    suspend fun call(path: String, method: String = "GET", data: JSONObject? = null): JSONObject =
        JSONObject(request(path, method, data))

    /**
     * Always a GET with no body.
     */
    suspend fun array(path: String): JSONArray = JSONArray(request(path))
}
