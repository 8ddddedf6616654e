package ir.ellaro.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat threads of one space and car ("$space:$carId"), kept on this phone only, in the prefs
 * under that key as {active, conversations:[{id, title, messages:[{role,content}], archived, pinned,
 * preview, updated}]}.
 */
class ConversationLibrary(private val prefs: SharedPreferences, private val key: String) {
    private fun read() = JSONObject(prefs.getString(key, null) ?: "{}")
    // commit() reports failure, so a failed write throws and the drawer shows its error.
    private fun write(o: JSONObject) = check(prefs.edit().putString(key, o.toString()).commit())
    private fun edit(id: String, change: (JSONObject) -> Unit) { val o = read(); o.optJSONArray("conversations")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("id") == id }.forEach(change) }; write(o) }
    // Pinned threads first, then the most recently updated.
    fun all(): List<JSONObject> = read().optJSONArray("conversations")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty().sortedWith(compareByDescending<JSONObject> { it.optBoolean("pinned") }.thenByDescending { it.optLong("updated") })
    /** The open thread: a fresh id is kept as active until its first save stores it. */
    fun active(): String = read().optString("active").ifBlank { create() }
    fun create(): String = UUID.randomUUID().toString().also { select(it) }
    fun select(id: String) = write(read().put("active", id))
    fun save(id: String, messages: List<Pair<String, String>>) {
        val o = read(); val list = o.optJSONArray("conversations") ?: JSONArray().also { o.put("conversations", it) }
        val item = (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getString("id") == id } ?: JSONObject().put("id", id).also { list.put(it) }
        // A renamed thread keeps its title; otherwise the first question names it.
        if (!item.optBoolean("renamed")) item.put("title", messages.firstOrNull { it.first == "user" }?.second?.trim()?.take(60).orEmpty())
        item.put("messages", JSONArray(messages.map { JSONObject().put("role", it.first).put("content", it.second) })).put("preview", messages.lastOrNull()?.second?.take(120).orEmpty()).put("updated", System.currentTimeMillis())
        write(o)
    }
    /**
     * The drawer's list: the archived or the active threads, in all()'s order, whose title or message
     * text holds the query (any case; a blank query holds everything). Title and messages are matched
     * one per line, so no match runs across two of them.
     */
    fun find(query: String, archived: Boolean): List<JSONObject> = all().filter { it.optBoolean("archived") == archived && (query.isBlank() || (listOf(it.optString("title")) + it.optJSONArray("messages").let { m -> (0 until (m?.length() ?: 0)).map { i -> m!!.getJSONObject(i).optString("content") } }).joinToString("\n").contains(query, true)) }
    fun rename(id: String, title: String) { require(title.isNotBlank()); edit(id) { it.put("title", title.trim().take(80)).put("renamed", true) } }
    fun setPinned(id: String, pinned: Boolean) = edit(id) { it.put("pinned", pinned) }
    // An archived or deleted thread stops being the active one, so the chat falls back to a new one.
    fun setArchived(id: String, archived: Boolean) { edit(id) { it.put("archived", archived) }; if (archived) leave(id) }
    fun delete(id: String) { val o = read(); val a = o.optJSONArray("conversations") ?: JSONArray(); o.put("conversations", JSONArray((0 until a.length()).map { a.getJSONObject(it) }.filterNot { it.getString("id") == id })); write(o); leave(id) }
    private fun leave(id: String) { val o = read(); if (o.optString("active") == id) write(o.put("active", "")) }
}

/** Runs a drawer change; only a success bumps the list's revision and tells the chat. */
internal fun conversationDrawerChange(onChanged: () -> Unit, revision: MutableIntState, onError: (String) -> Unit, work: () -> Unit) {
    runCatching(work).onSuccess { revision.intValue++; onChanged() }.onFailure { onError("ذخیرهٔ گفتگو انجام نشد؛ دوباره تلاش کن.") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationDrawer(library: ConversationLibrary, current: String, busy: Boolean, onOpen: (String) -> Unit, onChanged: () -> Unit, onClose: () -> Unit, onError: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    var archived by remember { mutableStateOf(false) }
    val refresh = remember { mutableIntStateOf(0) }
    var renaming by remember { mutableStateOf<JSONObject?>(null) }
    var title by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // The list is re-read from the library only when refresh, query or archived changes, so every
    // mutation must bump refresh to show up.
    val conversations = remember(refresh.intValue, query, archived) { library.find(query, archived) }
    // Runs a library mutation. Only on success does it reload the list and notify the caller. Any
    // thrown failure is swallowed and reported through onError with a fixed message.
    fun change(work: () -> Unit) = conversationDrawerChange(onChanged, refresh, onError, work)
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
            Text("گفتگوهای همین گوشی", style = MaterialTheme.typography.titleLarge)
            Text("حریم خصوصی: گفتگوها فقط روی همین گوشی ذخیره می‌شوند؛ ایمپلنت آنها را نخوانده و در ادغام روزانه استفاده نمی‌کند. برای حذف کامل، گفتگو یا کل داده‌های اپ را پاک کن.", style = MaterialTheme.typography.bodySmall)
            // Input is cut to 80 characters, the same limit as rename.
            OutlinedTextField(query, { query = it.take(80) }, label = { Text("جستجو در گفتگوها") }, singleLine = true, leadingIcon = { Icon(Icons.Default.Search, null) }, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) { Switch(archived, { archived = it }); Text("نمایش بایگانی‌ها") }
            // refresh is bumped before closing, so the list is current when the sheet opens again.
            // The new thread is opened at once; a failed save is reported like the other changes.
            Button({ change { onOpen(library.create()) }; onClose() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Add, null); Text("گفتگوی جدید") }
            conversations.forEach { item ->
                ListItem({ Text(item.optString("title").ifBlank { "گفتگوی بدون عنوان" }) }, supportingContent = { Text(item.optString("preview")) }, leadingContent = { Icon(Icons.Default.History, null) }, colors = if (item.getString("id") == current) ListItemDefaults.colors(containerColor = Color(0xFFFFF0E8)) else ListItemDefaults.colors(), modifier = Modifier.clickable { onOpen(item.getString("id")); onClose() })
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // This seeds the dialog's text field with the current title and keeps the item
                    // snapshot so its id is used on confirm.
                    TextButton({ title = item.optString("title"); renaming = item }, enabled = !busy) { Icon(Icons.Default.Edit, null); Text("تغییر نام") }
                    TextButton({ change { library.setPinned(item.getString("id"), !item.optBoolean("pinned")) } }, enabled = !busy) { Icon(if (item.optBoolean("pinned")) Icons.Default.PushPin else Icons.Outlined.PushPin, null); Text(if (item.optBoolean("pinned")) "برداشتن سنجاق" else "سنجاق کردن") }
                    // Only items whose archived flag equals the switch are listed, so !archived
                    // always flips the item's own flag.
                    TextButton({ change { library.setArchived(item.getString("id"), !archived) } }, enabled = !busy) { Icon(if (archived) Icons.Default.Unarchive else Icons.Default.Archive, null); Text(if (archived) "بازگردانی" else "بایگانی") }
                    TextButton({ deleting = item }, enabled = !busy) { Icon(Icons.Default.Delete, null); Text("حذف") }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog closes right after the attempt, whether or not the rename succeeded. Confirm
    // stays disabled while the edited title is blank.
    renaming?.let { target -> AlertDialog(onDismissRequest = { renaming = null }, confirmButton = { TextButton({ change { library.rename(target.getString("id"), title) }; renaming = null }, enabled = !busy && title.isNotBlank()) { Text("ذخیره") } }, dismissButton = { TextButton({ renaming = null }) { Text("انصراف") } }, title = { Text("تغییر عنوان") }, text = { OutlinedTextField(title, { title = it.take(80) }, singleLine = true) }) }
    // The confirm button clears the dialog right after the attempt, even if the delete fails.
    deleting?.let { target -> AlertDialog(onDismissRequest = { deleting = null }, confirmButton = { TextButton({ change { library.delete(target.getString("id")) }; deleting = null }, enabled = !busy) { Text("حذف گفتگو") } }, dismissButton = { TextButton({ deleting = null }) { Text("انصراف") } }, title = { Text("حذف گفتگو؟") }, text = { Text("«${target.optString("title")}» از فهرست گفتگوهای همین گوشی حذف می‌شود و قابل بازگردانی نیست. برای نگهداری، بایگانی را انتخاب کن.") }) }
}
