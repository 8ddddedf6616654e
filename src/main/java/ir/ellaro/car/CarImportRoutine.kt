/*
 * Restores an exported file as new cars in the current space. It reads the file on the IO
 * dispatcher, checks the format marker and size limits, gives every car a new id, re-links each
 * record to it, inserts everything in one Room transaction and then starts a quiet sync.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import androidx.room.withTransaction

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun Context.importCarFile(vm: CarViewModel, uri: Uri, spaceState: State<String>, userState: State<JSONObject>) {
val text = withContext(Dispatchers.IO) { readCarFile(uri) } ?: error("فایل باز نشد")
val source = JSONObject(text)
require(source.optString("format") == "ellaro-car-v1")
val items = source.getJSONArray("records"); require(items.length() < 10_000)
// Every imported car gets a fresh id; its records are re-linked through vehicle_id.
val cars = mutableMapOf<String, String>()
// This first pass must finish before the second, because a record may come before its car in the
// array.
for (i in 0 until items.length()) { val row = items.getJSONObject(i); if (row.getString("kind") == "car") cars[row.getString("id")] = UUID.randomUUID().toString() }
val prepared = buildList {
for (i in 0 until items.length()) {
val row = items.getJSONObject(i); val kind = row.getString("kind")
require(kind in listOf("car", "service", "insurance", "problem", "fuel", "trip"))
// A vehicle_id that names no car in the file fails the whole import before anything is written.
val vehicle = cars[row.getString("vehicle_id")] ?: error("خودرو مشخص نیست")
val data = row.getJSONObject("data")
require(data.toString().length < 900_000)
// A car row takes its mapped id as both id and vehicle id, while other rows get a random id. The
// owner comes from the current user's id field.
add(Record(spaceState.value, if (kind == "car") vehicle else UUID.randomUUID().toString(), vehicle, kind, data.toString(), owner = userState.value.optString("id")))
}
}
// Inside the transaction, a put that fails rolls back all earlier inserts, so nothing is stored in
// part.
vm.repo.db.withTransaction { vm.insertCarRecords(prepared) }
vm.status = "سوابق به عنوان خودروهای جدید بازیابی شدند"
vm.syncQuiet()
}
