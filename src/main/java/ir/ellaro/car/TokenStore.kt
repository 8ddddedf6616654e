/*
 * Keeps the login token and the user object as strings in a private preferences file, read back
 * fresh on each call.
 */
package ir.ellaro.car

import android.content.Context
import org.json.JSONObject

/** The signed-in session, kept on the device across restarts; a blank token means guest. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun token(): String = prefs.getString("token", "").orEmpty()
    /**
     * Stored text that fails to parse yields an empty object instead of an exception.
     */
    fun user(): JSONObject = runCatching { JSONObject(prefs.getString("user", "{}").orEmpty()) }.getOrDefault(JSONObject())
    fun setToken(token: String) = prefs.edit().putString("token", token).apply()
    fun setUser(user: JSONObject) = prefs.edit().putString("user", user.toString()).apply()
    /**
     * Clearing removes both entries, so token() then returns an empty string.
     */
    fun clear() = prefs.edit().clear().apply()
}
