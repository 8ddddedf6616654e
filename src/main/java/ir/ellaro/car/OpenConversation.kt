/*
 * Opens a conversation from the drawer and then closes the drawer; an archived conversation is
 * first handed to conversationDrawerChange with an ArchiveConversation action that clears its
 * archived flag.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenConversation(
    private val onOpen: (String) -> Unit,
    private val id: String,
    private val onClose: () -> Unit,
    private val archived: MutableState<Boolean>,
    private val library: ConversationLibrary,
    private val onChanged: () -> Unit,
    private val revision: MutableIntState,
    private val onError: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Unarchiving is requested before onOpen runs; when archived is false the library is not
        // touched at all.
        if (archived.value) conversationDrawerChange(onChanged, revision, onError, ArchiveConversation(library, id))
        onOpen(id); onClose()
    }
}
