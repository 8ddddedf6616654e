/*
 * Persists, per scope, an ordered list of six remote action keys and one favorite action in
 * SharedPreferences as JSON. order reads and repairs the saved list, and move, replace and reset
 * rebuild from it and write back through save, which accepts only six distinct known keys.
 */
package ir.ellaro.car

import android.content.SharedPreferences
import org.json.JSONArray

class RemoteLayoutStore(private val prefs: SharedPreferences, private val scope: String) {
    fun order(): List<String> {
        val saved = runCatching { JSONArray(prefs.getString("keys:$scope", "[]")) }.getOrDefault(JSONArray())
        val values = List(saved.length()) { saved.optString(it) }.filter(remoteActions::containsKey)
        // Unknown saved keys are dropped and defaults fill any gaps before trimming to six.
        return (values.distinct() + defaults).distinct().take(6)
    }

    fun save(keys: List<String>) {
        require(keys.size == 6 && keys.distinct().size == 6 && keys.all(remoteActions::containsKey))
        // commit writes synchronously, and check throws if the write fails.
        check(prefs.edit().putString("keys:$scope", JSONArray(keys).toString()).commit())
    }

    fun move(from: Int, to: Int) = order().toMutableList().let {
        if (from in it.indices && to in it.indices) {
            it.add(to, it.removeAt(from))
            save(it)
        }
    }

    fun replace(slot: Int, action: String) {
        require(slot in 0..5 && action in remoteActions)
        val list = order().toMutableList()
        val old = list.indexOf(action)
        // If the action already sits in another slot, the two slots swap so keys stay distinct.
        if (old >= 0) list[old] = list[slot].also { list[slot] = action }
        else list[slot] = action
        save(list)
    }

    fun favorite(): String {
        val value = prefs.getString("favorite:$scope", "service").orEmpty()
        // Unknown stored values fall back to service.
        return if (value in remoteActions) value else "service"
    }

    fun favorite(action: String) {
        require(action in remoteActions)
        prefs.edit().putString("favorite:$scope", action).apply()
    }

    fun reset() {
        save(defaults)
        favorite("service")
    }

    companion object {
        val defaults = listOf("service", "reminder", "history", "analysis", "violations", "assistant")
    }
}
