/*
 * Begins renaming a conversation by seeding the editable title with its current one and then
 * storing it in the rename state.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class StartRename(
    private val conversation: JSONObject,
    private val title: MutableState<String>,
    private val rename: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // A conversation without a title starts the field empty, since optString returns an empty
        // string.
        title.value = conversation.optString("title")
        rename.value = conversation
    }
}
