/*
 * Runs ToggleArchive through conversationDrawerChange, handing over the change callback, revision
 * counter and error callback along with the toggle action.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ToggleArchiveAndChange(
    private val library: ConversationLibrary,
    private val id: String,
    private val archived: MutableState<Boolean>,
    private val onChanged: () -> Unit,
    private val revision: MutableIntState,
    private val onError: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // ToggleArchive holds the state itself and reads archived.value only when it is invoked.
        conversationDrawerChange(onChanged, revision, onError, ToggleArchive(library, id, archived))
    }
}
