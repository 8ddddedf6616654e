/*
 * A stored item keyed by space and id, whose fields live in a JSON string that is parsed again on
 * every read.
 */
package ir.ellaro.car

import org.json.JSONObject

data class Record(
    val space: String,
    val id: String,
    val vehicleId: String,
    val kind: String,
    val payload: String,
    val version: Int = 0,
    val dirty: Boolean = true,
    val deleted: Boolean = false,
    val owner: String = "",
    val conflict: String = ""
) {
    fun json(): JSONObject = JSONObject(payload)
    /**
     * A missing key and the literal "null" both come back as an empty string.
     */
    fun text(key: String): String = json().optString(key, "").takeUnless { it == "null" }.orEmpty()
    fun number(key: String): Double? = text(key).toDoubleOrNull()
}
