/*
 * Shows a bottom sheet where the user reorders the remote's keys, swaps the action in a slot,
 * picks a starred shortcut or resets, all through a RemoteLayoutStore. The order is read from the
 * store, and each edit is written straight back. Every write goes through a local helper that
 * bumps a revision counter on success, so the order is read again and onChanged runs.
 * remoteActions supplies both the titles and the keys that can be chosen.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Insertion order is kept, so the replacement and starred lists show actions in this order; the
 * keys are the values the store saves and returns.
 */
val remoteActions = linkedMapOf(
    "service" to "ثبت سرویس", "reminder" to "یادآورها", "history" to "سوابق",
    "analysis" to "تحلیل خودرو", "violations" to "خلافی",
    "assistant" to "دستیار", "fuel" to "سوخت‌گیری",
    "insurance" to "بیمه", "trip" to "آمادگی سفر", "passport" to "پرونده\u0654 زنده",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteLayoutEditor(store: RemoteLayoutStore, onChanged: () -> Unit, onClose: () -> Unit) {
    // rev counts successful writes; selected is a row index into keys, with -1 meaning no row is
    // open for replacement.
    var rev by remember { mutableIntStateOf(0) }
    var selected by remember { mutableIntStateOf(-1) }
    var error by remember { mutableStateOf("") }
    // The order is fetched again only when rev changes, so store edits made outside change stay
    // hidden until the next successful write.
    val keys = remember(rev) { store.order() }
    fun change(block: () -> Unit) {
        // A throwing block leaves rev unchanged and skips onChanged, so the shown order stays as
        // it was and only the error text appears; the next success clears it.
        runCatching(block).onSuccess { rev++; error = ""; onChanged() }
            .onFailure { error = "ذخیره انجام نشد؛ دوباره تلاش کن." }
    }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = RoadPaper) {
        Column(Modifier.fillMaxWidth().heightIn(max = 640.dp).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Heading("ریموت شخصی من")
            Small("کلیدها را با نگه‌داشتن و کشیدن جابه‌جا کن؛ اینجا هم می‌توانی ترتیب و کاربردشان را عوض کنی. تنظیمات برای همین حساب روی گوشی می‌مانند.")
            keys.forEachIndexed { i, key ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the open row again closes it; tapping another row switches to that
                    // index.
                    TextButton(onClick = { selected = if (selected == i) -1 else i }, modifier = Modifier.weight(1f)) { Text("${fa(i + 1)} · ${remoteActions[key]}") }
                    // Moves are by position, so the first row has no up button enabled, and down
                    // is enabled only for indices below 5.
                    IconButton(enabled = i > 0, onClick = { change { store.move(i, i - 1) } }) { Icon(Icons.Rounded.KeyboardArrowUp, "بالا بردن کلید ${fa(i + 1)}") }
                    IconButton(enabled = i < 5, onClick = { change { store.move(i, i + 1) } }) { Icon(Icons.Rounded.KeyboardArrowDown, "پایین بردن کلید ${fa(i + 1)}") }
                }
            }
            if (selected >= 0) {
                Small("جایگزین کلید ${fa(selected + 1)}:")
                // In the click handler, change runs before selected is cleared, so store.replace
                // still gets the chosen index; the row closes even when the save fails.
                remoteActions.forEach { (key, title) ->
                    TextButton(onClick = { change { store.replace(selected, key) }; selected = -1 }, modifier = Modifier.testTag("replace-action-$key")) { Text(title) }
                }
            }
            Heading("میان‌بر ستاره‌دار")
            // store.favorite() is read again on each recomposition, and a rev bump causes one, so
            // the checked radio follows the saved value.
            remoteActions.forEach { (key, title) ->
                Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = store.favorite() == key, onClick = { change { store.favorite(key) } }); Text(title) }
            }
            if (error.isNotBlank()) Small(error)
            Row(verticalAlignment = Alignment.Top) {
                // Reset also goes through change, so it reloads the order, clears any error and
                // calls onChanged like any other edit.
                TextButton(onClick = { change { store.reset() } }) { Text("ترتیب پیش‌فرض") }
                TextButton(onClick = onClose) { Text("تمام") }
            }
        }
    }
}
