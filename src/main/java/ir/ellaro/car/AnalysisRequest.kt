/*
 * Asks the assistant endpoint to analyse one car and reports the result through three Compose
 * states. Each call clears the error, sends the car and its rows as context, stores the returned
 * analysis as JSON text, then refreshes the repository.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AnalysisRequest(val car: Record, val rows: List<Record>, val vm:CarViewModel, val panel: ColumnScope,
    val errorState: MutableState<String>, val symptomsState: MutableState<String>, val resultTextState: MutableState<String>) { suspend operator fun invoke() {
            errorState.value = ""
            // The same records as the chat's context: the car first, then its newest, under the cap.
            val payload = assistantContext(car, rows)
            try {
                // A blank symptoms field falls back to a fixed maintenance-overview prompt.
                val question = symptomsState.value.takeIf { it.isNotBlank() }
                    ?: "بر اساس داده‌های ارسالی یک مرور نگهداری بده؛ موارد نامشخص را بپرس."
                val body = JSONObject().put("task", "analysis").put("message", question).put("use_context", true).put("local_context", payload)
                // A car whose version is 0 or below goes only as local context, without
                // vehicle_id.
                if (car.version > 0) body.put("vehicle_id", car.id)
                val response = vm.repo.api.call("/v1/assistant", "POST", body)
                // If the response lacks "analysis", getJSONObject throws and the catch below shows
                // the generic message.
                resultTextState.value = response.getJSONObject("analysis").toString()
                // A failed refresh is ignored, so it cannot hide an analysis that already arrived.
                runCatching { vm.repo.refresh() }
            } catch (error: Exception) {
                // An ApiError shows its own message, or empty text if that is null; any other
                // exception shows the fixed connection hint.
                errorState.value = (if (error is ApiError) error.message ?: "" else "تحلیل دریافت نشد؛ اتصال را بررسی و دوباره تلاش کن.")
            }
        }
}
