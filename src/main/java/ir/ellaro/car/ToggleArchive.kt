/*
 * Flips a conversation's archived flag in the library, using the current archived state to pick
 * the new value.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState

internal class ToggleArchive(private val library: ConversationLibrary, private val id: String, private val archived: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        library.setArchived(id, !archived.value)
    }
}
