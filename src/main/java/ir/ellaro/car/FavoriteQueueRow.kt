/*
 * Draws a row of two buttons: one toggles whether the current track id is a favorite in the
 * library, and the other sets showQueue to true so a queue view can open. The bookmark icon reads
 * the favorites set given at construction, which is not Compose state, so the icon changes only
 * when a new instance with an updated set is built.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun interface FavoriteQueueRow {
    @Composable
    fun invoke(item: LazyItemScope)
}

internal class FavoriteQueueRowImpl(
    private val revision: MutableIntState,
    private val library: MusicLibrary,
    private val currentId: String,
    private val error: MutableState<String>,
    private val favorites: Set<String>,
    private val showQueue: MutableState<Boolean>
) : FavoriteQueueRow {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Row {
            // The toggle runs inside edit together with revision and error, not as a
            // bare library call.
            TextButton(onClick = {
                edit(revision, error) {
                    library.toggle(currentId)
                }
            }) {
                Icon(
                    if (currentId in favorites) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                    null
                )
                Text("نشان کردن قطعه")
            }
            // This only sets the flag to true; nothing in this row clears it.
            TextButton(onClick = { showQueue.value = true }) { Text("صف پخش") }
        }
    }
}
