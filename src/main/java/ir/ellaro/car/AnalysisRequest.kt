package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class AnalysisRequest(val car: Record, val rows: List<Record>, val vm:CarViewModel, val panel: ColumnScope,
    val errorState: MutableState<String>, val symptomsState: MutableState<String>, val resultTextState: MutableState<String>) { suspend operator fun invoke() {
            errorState.value = ""
            val payload = JSONArray()
            // The car is always first, followed by at most 59 of its own non-deleted, non-car
            // records, newest first by the "date" text.
            val facts = (listOf(car) + rows.filter { !it.deleted && it.vehicleId == car.id && it.kind != "car" }.sortedByDescending { it.text("date") }
                .take(59))
            // Oversized items are skipped rather than ending the loop, so later smaller records
            // may still fit.
            for (record in facts) {
                val data = record.json()
                data.remove("photo"); data.remove("plate"); data.remove("policy")
                val item = JSONObject().put("kind", record.kind).put("data", data)
                // Only add items while the serialized context stays below 23,000 characters
                if (payload.toString().length + item.toString().length < 23_000) payload.put(item)
            }
            try {
                val question = symptomsState.value.takeIf { it.isNotBlank() }
                    ?: "بر اساس داده‌های ارسالی یک مرور نگهداری بده؛ موارد نامشخص را بپرس."
                val body = JSONObject().put("task", "analysis").put("message", question).put("use_context", true).put("local_context", payload.toString())
                // vehicle_id is sent only when version is above zero.
                if (car.version > 0) body.put("vehicle_id", car.id)
                val client = vm.repo.api
                val response = client.call("/v1/assistant", "POST", body) as JSONObject
                resultTextState.value = response.getJSONObject("analysis").toString()
                // A failed refresh is ignored so it never replaces the received analysis.
                runCatching { vm.repo.refresh() }
            } catch (error: Exception) {
                // A wrong response type or a missing "analysis" field also ends here and shows the
                // generic text.
                errorState.value = (if (error is ApiError) error.message ?: "" else "تحلیل دریافت نشد؛ اتصال را بررسی و دوباره تلاش کن.")
            }
        }
}
