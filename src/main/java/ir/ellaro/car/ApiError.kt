package ir.ellaro.car

import org.json.JSONObject

class ApiError(
    val status: Int,
    val body: JSONObject,
    val retryAfterSeconds: Int? = null,
) : Exception(body.detailMessage(status))

private fun JSONObject.detailMessage(status: Int): String {
    /**
     * A string detail is used as is; an object detail gives its message, the fallback if blank;
     * otherwise the status fallback.
     */
    return when (val detail = opt("detail")) {
        is String -> detail
        is JSONObject -> detail.optString("message").ifBlank { null }
        else -> null
    } ?: "خطا در ارتباط با سرور ($status)"
}
