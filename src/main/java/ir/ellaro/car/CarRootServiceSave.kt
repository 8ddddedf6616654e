/*
 * Saves the next due date or km of a service after rechecking the stored copy. If the service is
 * deleted, in another space, in conflict or rescheduled since the form opened, or its vehicle is
 * gone, the save aborts. In that case it clears the pending service and sets a status message
 * instead.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun carRootServiceSave(
    vm: CarViewModel,
    r: Record,
    updates: JSONObject,
    savedService: MutableState<Record?>
) {
    // Both rows are read again by space and id, so the checks below use stored state rather than
    // the copy the form held.
    val latest = vm.repo.dao.get(r.space, r.id)
    val latestVehicle = vm.repo.dao.get(r.space, r.vehicleId)
    // The service or its vehicle changed since the form was opened
    if (latest == null || latest.deleted || latest.space != vm.repo.space.value ||
        latest.conflict.isNotBlank() || latestVehicle == null || latestVehicle.deleted
    ) {
        setSavedService(savedService, null)
        vm.status = "سرویس تغییر کرده؛ ابتدا سوابق را بررسی کن"
        return
    }
    // Another next date or km was stored meanwhile
    if (latest.text("nextDate") != r.text("nextDate") ||
        latest.text("nextKm") != r.text("nextKm")
    ) {
        setSavedService(savedService, null)
        vm.status = "موعد دیگری ثبت شده؛ مقدار تازه را از سوابق بررسی کن"
        return
    }
    // The latest stored row is passed in, together with the form record and its updates.
    val merged = mergeNextService(latest, r, updates)
    vm.save("service", latest.vehicleId, merged, latest)
    // Cleared just as on the abort paths above, before the quiet sync.
    setSavedService(savedService, null)
    vm.syncQuiet()
    vm.status = "موعد بعدی ثبت شد"
}
