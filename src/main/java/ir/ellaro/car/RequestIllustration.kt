/*
 * Posts the non-blank vehicle fields to the illustration endpoint and writes the returned photo
 * back into the same map.
 */
package ir.ellaro.car

import org.json.JSONObject

suspend fun requestIllustration(vm: CarViewModel, fields: MutableMap<String, String>) {
    val body = JSONObject()
    listOf("title", "brand", "model", "color", "year").forEach { key -> fields[key]?.takeIf { it.isNotBlank() }?.let { body.put(key, it) } }
    val response = vm.repo.api.call("/v1/vehicles/illustration", "POST", body)
    // getString throws when "photo" is absent, leaving fields unchanged.
    fields["photo"] = response.getString("photo")
    fields["photoSource"] = "ai"
}
