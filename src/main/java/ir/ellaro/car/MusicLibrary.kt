/*
 * Keeps favorite track ids and named track lists as one JSON object in SharedPreferences, under a
 * key scoped by the constructor argument. Each change reads the whole object, edits one array and
 * writes it all back. Each list is an object with an id, a name and an ordered tracks array.
 */
package ir.ellaro.car

import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MusicLibrary(private val prefs: SharedPreferences, scope: String) {
    private val key = "library-v1:$scope"
    private fun read() = JSONObject(prefs.getString(key, "{}") ?: "{}")
    /**
     * commit writes synchronously and returns false on failure, which makes check throw
     * IllegalStateException.
     */
    private fun write(o: JSONObject) = check(prefs.edit().putString(key, o.toString()).commit())
    fun favorites(): Set<String> = read().optJSONArray("favorites")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
    /**
     * Set.add returns false when the id is already present, so the id is removed instead.
     */
    fun toggle(id: String) { val o = read(); val s = favorites().toMutableSet(); if (!s.add(id)) s.remove(id); o.put("favorites", JSONArray(s.toList())); write(o) }
    fun lists(): List<JSONObject> = read().optJSONArray("lists")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    private fun saveLists(l: List<JSONObject>) { val o = read(); o.put("lists", JSONArray(l)); write(o) }
    /**
     * Blank names throw IllegalArgumentException, and stored names are trimmed and cut to 60
     * characters.
     */
    fun create(name: String): String { require(name.isNotBlank()); val id = UUID.randomUUID().toString(); saveLists(lists() + JSONObject().put("id", id).put("name", name.trim().take(60)).put("tracks", JSONArray())); return id }
    fun rename(id: String, name: String) { require(name.isNotBlank()); saveLists(lists().onEach { if (it.getString("id") == id) it.put("name", name.trim().take(60)) }) }
    fun delete(id: String) = saveLists(lists().filterNot { it.getString("id") == id })
    fun ids(id: String): List<String> = lists().firstOrNull { it.getString("id") == id }?.optJSONArray("tracks")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    /**
     * A track already in the list is not added again, and an unknown list id changes nothing.
     */
    fun add(list: String, track: String) { val a = ids(list); if (!a.contains(track)) setIds(list, a + track) }
    fun remove(list: String, track: String) = setIds(list, ids(list).filterNot { it == track })
    /**
     * With tracks [a,b,c], moving c by -2 gives i=2 and j=0, so the result is [c,a,b]; a missing
     * track or an out-of-range target does nothing.
     */
    fun move(list: String, track: String, delta: Int) { val a = ids(list).toMutableList(); val i = a.indexOf(track); val j = i + delta; if (i >= 0 && j in a.indices) { a.removeAt(i); a.add(j, track); setIds(list, a) } }
    private fun setIds(id: String, ids: List<String>) = saveLists(lists().onEach { if (it.getString("id") == id) it.put("tracks", JSONArray(ids)) })
}
