/*
 * Shows a text button that saves a conversation's new title through the library, wrapped in
 * conversationDrawerChange, and then sets the rename state to null. It is enabled only when the
 * title is not blank and nothing is busy.
 */
package ir.ellaro.car

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
fun ConversationDrawerButton(
    library: ConversationLibrary,
    item: JSONObject,
    title: MutableState<String>,
    rename: MutableState<JSONObject?>,
    revision: MutableIntState,
    busy: Boolean,
    onChanged: () -> Unit,
    onError: (String) -> Unit
) {
    // The title is read at click time through title.value, so the latest text is saved even though
    // title is not a remember key.
    val saveRename: () -> Unit = remember(onChanged, onError, library, item) {
        {
            conversationDrawerChange(onChanged, revision, onError) {
                library.rename(item.getString("id"), title.value)
            }
            // This runs once conversationDrawerChange returns.
            rename.value = null
        }
    }
    TextButton(
        onClick = saveRename,
        enabled = title.value.isNotBlank() && !busy
    ) { Text("ذخیره") }
}
