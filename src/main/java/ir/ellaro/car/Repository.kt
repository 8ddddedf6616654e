/*
 * Keeps car records in a Room database split by a space, which is the signed-in user's id or
 * "guest", and syncs changed rows with a remote API. Local writes mark rows dirty and enqueue a
 * background sync. A sync pulls the server index, pushes dirty rows and pulls again, then reports
 * how many conflicts remain. A mutex serializes login, logout and sync so a space switch cannot
 * interleave with a sync pass.
 */
package ir.ellaro.car

import android.content.Context

import androidx.room.Room
import androidx.room.withTransaction

import java.util.UUID

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

class Repository(val context: Context) {
    val db = Room.databaseBuilder(context, CarDatabase::class.java, "carcare.db").build()
    val dao = db.records()
    val tokens = TokenStore(context)
    val api = Api(tokens)
    private val mutex = Mutex()

    val user = MutableStateFlow(tokens.user())
    /**
     * optString gives an empty string for a missing id, so a stored user without an id falls back
     * to "guest".
     */
    val space = MutableStateFlow(user.value.optString("id").ifBlank { "guest" })

    /**
     * flatMapLatest cancels the previous DAO query whenever space changes, so collectors only see
     * the current space's rows.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val records: Flow<List<Record>> = space.flatMapLatest { dao.watch(it) }

    /**
     * The old row's version is kept as the base version the server checks on push; a new row
     * starts at 0.
     */
    suspend fun save(kind: String, vehicle: String, obj: JSONObject, old: Record? = null): Record {
        val id = old?.id ?: UUID.randomUUID().toString()
        // a car is its own vehicle
        val row = Record(space.value, id, if (kind == "car") id else vehicle, kind, obj.toString(), old?.version ?: 0, true, false, old?.owner ?: user.value.optString("id"), old?.conflict ?: "")
        dao.put(row); SyncWorker.enqueue(context); return row
    }

    suspend fun erase(row: Record) {
        // A car's vehicleId equals its own id, so this filter also marks the car row itself as
        // deleted.
        if (row.kind == "car") dao.all(space.value).filter { it.vehicleId == row.id }.forEach { dao.put(it.copy(dirty = true, deleted = true)) }
        else dao.put(row.copy(dirty = true, deleted = true))
        SyncWorker.enqueue(context)
    }

    /**
     * Resetting version to 0 and setting dirty makes each moved guest row upload as new on the
     * next sync.
     */
    suspend fun login(phone: String, code: String): Unit = mutex.withLock {
        val result = api.call("/v1/auth/verify", "POST", JSONObject().put("phone", phone).put("code", code.digits()))
        val u = result.getJSONObject("user"); val userId = u.getString("id")
        tokens.setToken(result.getString("token")); tokens.setUser(u); user.value = u
        // move guest records into the signed-in user's space
        db.withTransaction {
            dao.all("guest").forEach {
                dao.put(it.copy(space = userId, version = 0, dirty = true, owner = userId))
                dao.remove("guest", it.id)
            }
        }
        // The space is switched only after the transaction, so the records flow picks up rows that
        // were already moved.
        space.value = userId
        SyncWorker.enqueue(context)
    }

    suspend fun refresh() { if (space.value != "guest") api.call("/v1/me").also { tokens.setUser(it); user.value = it } }
    /**
     * A failed logout call is ignored, and local tokens are cleared regardless. The user's rows
     * stay in the database while the flow switches to guest.
     */
    suspend fun logout() = mutex.withLock { runCatching { api.call("/v1/auth/logout", "POST") }; tokens.clear(); user.value = JSONObject(); space.value = "guest" }

    private fun remote(o: JSONObject, sp: String) = Record(sp, o.getString("id"), o.getString("vehicle_id"), o.getString("kind"), o.getJSONObject("data").toString(), o.getInt("version"), dirty = false, deleted = o.optBoolean("deleted"), owner = o.optString("owner_id"))
    private suspend fun pull(sp: String) {
        val ids = mutableSetOf<String>(); var offset: Int? = 0
        while (offset != null) {
            val page = api.call("/v1/sync-index?offset=$offset")
            val docs = page.getJSONArray("documents"); repeat(docs.length()) {
                val d = docs.getJSONObject(it); val id = d.getString("id"); ids += id
                // Matching versions mean nothing changed, so the full document fetch is skipped.
                val local = dao.get(sp, id); if (local?.version == d.getInt("version")) return@repeat
                val full = api.call("/v1/documents/$id"); val rem = remote(full, sp)
                // A missing or clean local row is overwritten. A remote deletion of a non-car wins
                // over a local edit. Otherwise a newer remote copy is stored as a conflict: for
                // example, local dirty v3 against remote v5 with no conflict yet. Any other dirty
                // row is left alone.
                when {
                    local == null || !local.dirty -> dao.put(rem)
                    rem.deleted && rem.kind != "car" -> dao.put(rem)
                    rem.version > local.version && local.conflict.isBlank() -> dao.put(local.copy(conflict = full.toString()))
                }
            }
            offset = if (page.isNull("next_offset")) null else page.getInt("next_offset")
        }
        // drop records shared by others that the server no longer lists
        dao.all(sp).filter { it.owner.isNotBlank() && it.owner != sp && it.id !in ids }.forEach { dao.remove(sp, it.id) }
    }

    suspend fun sync(): Int {
        if (space.value == "guest") return 0
        return mutex.withLock {
            // Capturing sp keeps every write in this pass on one space.
            val sp = space.value; refresh(); pull(sp)
            val all = dao.all(sp)
            val deletedCars = all.filter { it.kind == "car" && it.deleted }.map { it.id }.toSet()
            // live cars first, then their records, deleted cars last
            val rows = all.filter { it.dirty && it.conflict.isBlank() && !(it.kind != "car" && it.vehicleId in deletedCars) }.sortedBy { if (it.kind == "car") if (it.deleted) 2 else 0 else 1 }
            for (row in rows) {
                // Without premium, rows owned by nobody or by this user are not pushed.
                if (!user.value.optBoolean("premium") && row.owner in listOf("", sp)) continue
                val res = try {
                    api.call("/v1/documents/${row.id}", "PUT", JSONObject().put("vehicle_id", row.vehicleId).put("kind", row.kind).put("data", row.json()).put("base_version", row.version).put("deleted", row.deleted))
                } catch (e: ApiError) {
                    // a 409 carries the server copy, kept as a conflict to resolve later
                    val remote = e.body.optJSONObject("detail")?.optJSONObject("remote")
                    if (e.status == 409 && remote != null) { dao.get(sp, row.id)?.let { dao.put(it.copy(conflict = remote.toString())) }; continue }
                    throw e
                }
                val cur = dao.get(sp, row.id)
                // If the row was not edited during the request, the server copy replaces it.
                // Otherwise the newer local edit stays dirty and only takes the server version as
                // its next base.
                if (cur?.payload == row.payload && cur.deleted == row.deleted) dao.put(remote(res, sp)) else if (cur != null) dao.put(cur.copy(version = res.getInt("version")))
            }
            pull(sp)
            dao.all(sp).count { it.conflict.isNotBlank() }
        }
    }

    suspend fun resolve(r: Record, local: Boolean) {
        val rem = JSONObject(r.conflict)
        // Keeping local adopts the remote version so the next push does not hit the same 409; a
        // remote deletion always wins.
        if (local && !rem.optBoolean("deleted")) dao.put(r.copy(version = rem.getInt("version"), dirty = true, conflict = "")) else dao.put(remote(rem, r.space))
    }
}
