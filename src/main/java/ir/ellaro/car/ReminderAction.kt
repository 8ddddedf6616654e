package ir.ellaro.car

import org.json.JSONObject

internal class ReminderAction(
    private val vm: CarViewModel,
    private val content: String,
    private val onReminder: (JSONObject) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.run {
            val reminderPayload =
                JSONObject()
                    .put("task", "reminder")
                    .put("message", content)
            // call and getJSONObject throw if the response is not an object or lacks
            // "extracted"; nothing here catches that.
            val response = vm.repo.api.call("/v1/assistant", "POST", reminderPayload)
            val extracted = response.getJSONObject("extracted")
            // Keep only the fields the assistant actually filled in.
            val safeReminder = JSONObject()
            val keys = extracted.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!extracted.isNull(key)) safeReminder.put(key, extracted.get(key))
            }
            // Refresh runs before onReminder, so the callback sees updated repository data.
            vm.repo.refresh()
            onReminder(safeReminder)
        }
    }
}
