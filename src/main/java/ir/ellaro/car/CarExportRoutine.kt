/*
 * Writes the current space's records, skipping those marked deleted, to a document the user
 * picked. The JSON carries a format marker, and the status tells the user the file holds personal
 * data.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Context.exportCarRecords(vm: CarViewModel, spaceState: State<String>, uri: Uri) {
val rows = vm.repo.dao.all(spaceState.value).filter { !it.deleted }
// Each record keeps its stored id and vehicle_id, and its payload sits under data. Import maps
// these ids to fresh ones.
val root = JSONObject().put("format", "ellaro-car-v1").put("records", JSONArray(rows.map { JSONObject().put("id", it.id).put("vehicle_id", it.vehicleId).put("kind", it.kind).put("data", it.json()) }))
withContext(Dispatchers.IO) { writeExportFile(this@exportCarRecords, uri, root) }
vm.status = "پشتیبان ذخیره شد؛ این فایل شامل اطلاعات شخصی است"
}
