/*
 * Renders the conversation drawer: a heading, a search field, active and archive filter chips, a
 * new-chat button and a lazy list of saved conversations. Search text and the archive flag are
 * written into caller-supplied state holders, and this code never filters the items list by them
 * itself. A new chat is made through the library, then opened, then the drawer closes. Each row is
 * drawn by ConversationItemContent, which gets the same callbacks plus the rename, delete, title
 * and revision holders.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * All mutable state arrives as holders, so writes made here are seen by whoever built this
 * instance and keep their values across recompositions.
 */
internal class ConversationDrawerContent(
    private val items: List<JSONObject>,
    private val current: String?,
    private val busy: Boolean,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit,
    private val library: ConversationLibrary,
    private val onOpen: (String) -> Unit,
    private val onClose: () -> Unit,
    private val query: MutableState<String>,
    private val archived: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val title: MutableState<String>,
    private val rename: MutableState<JSONObject?>,
    private val deleting: MutableState<JSONObject?>
) {
    // Creates a new conversation, opens it and closes the drawer; reports the failure message otherwise.
    private fun create() {
        runCatching { library.create() }.onSuccess {
            onOpen(it)
            onClose()
        }.onFailure { onError(it.message ?: "چت تازه ساخته نشد") }
    }

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Property delegation reads the holder during composition, so this recomposes when it
        // changes, and assigning to it writes back to the shared holder.
        var query by query
        var archived by archived
        // The column takes 88% of the available height, and the list below gets whatever room the
        // heading, field and chips leave.
        Column(Modifier.fillMaxWidth().fillMaxHeight(.88f).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Heading("گفتگوهای من"); Small("روی همین گوشی، جدا برای هر حساب و خودرو ذخیره می‌شود.")
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("جستجو در گفتگوها") }, singleLine = true, shape = RoundedCornerShape(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = !archived, onClick = { archived = false }, label = { Text("فعال") })
                FilterChip(selected = archived, onClick = { archived = true }, label = { Text("آرشیو") })
                Spacer(Modifier.weight(1f))
                // The button is disabled while busy is true.
                TextButton({ create() }, enabled = !busy) { Text("＋ چت تازه") }
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The placeholder gets the query holder itself, not the local delegated string.
                if (items.isEmpty()) item { EmptyConversationItem(this@ConversationDrawerContent.query) }
                // Keys come from each item's "id" via getString, which throws if the field is
                // absent. Lazy list keys must be unique, so two items with the same id fail at
                // runtime.
                items(items.size, key = { items[it].getString("id") }) { ConversationItemContent(items, current, busy, onChanged, onError, library, onOpen, onClose, this@ConversationDrawerContent.archived, revision, title, rename, deleting, it) }
            }
        }
    }
}
