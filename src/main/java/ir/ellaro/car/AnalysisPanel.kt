/*
 * Shows the prompt for when no car is chosen for analysis: a heading, a hint and two actions. One
 * action runs the caller's onAdd callback; the other sends the app to the assistant by writing
 * "assistant" into the view model's route.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class AnalysisPanel(val onAdd: () -> Unit, val vm: CarViewModel) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        Heading("یک خودرو برای تحلیل انتخاب کن")
        Small("برای تحلیل شخصی، مشخصات و کارکرد خودرو لازم است. ثبت خودرو را شروع کن یا سؤال عمومی را در دستیار بپرس.")
        Primary("معرفی خودرو", Icons.Rounded.Add,onClick =  onAdd)
        // This path needs no car, so it changes the route directly rather than going through
        // onAdd.
        TextButton({vm.route.value="assistant"},) { Text("پرسش عمومی از دستیار") }
    }
}
