/*
 * Implements the support section: loading the account's tickets, listing them, creating one, and
 * reading or answering a single ticket. SupportScreen owns every piece of screen state, keyed on
 * the repository's space so that a change of account starts from scratch. It passes those states
 * into SupportTicket, SupportAttachmentRow and the helper actions, which write their results back
 * into them. The screen shows one of three views: the guest sign-in, an open ticket, or the list
 * with the new-ticket form. Leaving a ticket always reloads the list through load.
 */
package ir.ellaro.car

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Loads the account's tickets (`GET /v1/support` -> {tickets:[...]}) into data. It reports into
 * error rather than vm.status, so SupportError shows the reason beside its retry button.
 */
internal fun CarViewModel.load(loading: MutableState<Boolean>, error: MutableState<String>, data: MutableState<JSONObject?>) {
    // A load already in flight is not started again; the flag is checked before launch and set
    // inside the coroutine.
    if (loading.value) return
    viewModelScope.launch {
        // Clearing the old error first means a successful retry removes the error panel.
        loading.value = true; error.value = ""
        // On success, data holds the whole response. On failure, data keeps its previous value, so
        // an earlier list stays visible under the error.
        try { data.value = repo.api.call("/v1/support") }
        catch (e: Exception) { error.value = if (e is ApiError) e.message.orEmpty() else "تیکت‌ها دریافت نشد؛ اتصال اینترنت را بررسی کن." }
        finally { loading.value = false }
    }
}

/**
 * Route "support": the ticket list with a new-ticket form, and one ticket's conversation with
 * reply, image and close / reopen. A guest only gets the login prompt, since tickets belong to an
 * account.
 */
@Composable
fun SupportScreen(vm: CarViewModel) {
    // space is collected as state, so a sign-in or sign-out recomposes this screen with the new
    // value.
    val space by vm.repo.space.collectAsState(); val ctx = LocalContext.current
    // Each state is remembered with space as its key, so switching space discards the loaded list,
    // the open ticket and any drafts.
    val data = remember(space) { mutableStateOf<JSONObject?>(null) }; val error = remember(space) { mutableStateOf("") }; val loading = remember(space) { mutableStateOf(false) }
    // open is the list's copy of the chosen ticket; current is the full ticket from the server.
    val open = remember(space) { mutableStateOf<JSONObject?>(null) }; val current = remember(space) { mutableStateOf<JSONObject?>(null) }
    // Draft for a new ticket; the field lambdas cap the subject at 120 characters and the text at
    // 4000.
    val creating = remember(space) { mutableStateOf(false) }; val subject = remember(space) { mutableStateOf("") }; val text = remember(space) { mutableStateOf("") }
    // reply is the text being written in the open ticket. attachment is shared by the new-ticket
    // form and the reply box, so opening a ticket or starting a new one clears it.
    val reply = remember(space) { mutableStateOf("") }; val attachment = remember(space) { mutableStateOf("") }
    // Ids are made before sending and kept on failure, so a retried send is not stored twice.
    val replyId = remember(space) { mutableStateOf(UUID.randomUUID().toString()) }; val ticketId = remember(space) { mutableStateOf(UUID.randomUUID().toString()) }
    // GetContent returns null when the user backs out of the picker, and attachment is then left
    // unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) vm.run { SupportPickAttachment(ctx, uri, attachment)() } }
    // Guests never load, since their branch shows only the sign-in prompt; a new space value
    // reruns this effect.
    LaunchedEffect(space) { if (space != "guest") vm.load(loading, error, data) }
    Page {
        val t = open.value
        when {
            // The guest check comes first, so it takes priority over any open ticket.
            space == "guest" -> { RoadHeader("پشتیبانی موتیار", "پرسش، مشکل پرداخت و پیگیری پاسخ", RoadScene.SUPPORT); SupportSignIn(vm) }
            // An open ticket replaces the whole list view; the image picker and the back action
            // are passed in as lambdas.
            t != null -> SupportTicket(vm, t, current, reply, replyId, attachment, { picker.launch("image/*") }) {
                // Back to the list, reloaded so its status and order follow what changed here.
                open.value = null; current.value = null; reply.value = ""; attachment.value = ""; vm.load(loading, error, data)
            }
            else -> {
                RoadHeader("پشتیبانی موتیار", "پرسش، مشکل پرداخت و پیگیری پاسخ", RoadScene.SUPPORT)
                // The progress bar and error panel sit above the form, so both stay visible while
                // the list reloads.
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error.value.isNotBlank()) SupportError(vm, data, error, loading)
                if (creating.value) Panel {
                    Heading("تیکت تازه")
                    OutlinedTextField(subject.value, { subject.value = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("موضوع") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                    OutlinedTextField(text.value, { text.value = it.take(4000) }, Modifier.fillMaxWidth(), label = { Text("شرح مسئله") }, minLines = 4, shape = RoundedCornerShape(16.dp))
                    SupportAttachmentRow(vm, attachment) { picker.launch("image/*") }
                    // Send needs a non-blank subject and description, and is off while vm.busy is
                    // true.
                    Primary("ارسال تیکت", Icons.AutoMirrored.Rounded.Send, subject.value.isNotBlank() && text.value.isNotBlank() && !vm.busy) {
                        vm.run {
                            // The body carries the pre-made ticketId, the trimmed texts and the
                            // attachment; a blank attachment is sent as null.
                            val created = vm.repo.api.call("/v1/support", "POST", JSONObject().put("id", ticketId.value).put("subject", subject.value.trim()).put("text", text.value.trim()).put("image", attachment.value.ifBlank { null }))
                            // The form empties only after the server took the ticket, which then opens.
                            subject.value = ""; text.value = ""; attachment.value = ""; ticketId.value = UUID.randomUUID().toString(); creating.value = false
                            // The server's response becomes both open and current, so the new
                            // ticket shows at once without another fetch.
                            open.value = created; current.value = created
                        }
                    }
                    // Cancel only hides the form; subject and text keep their values for the next
                    // time the form opens.
                    TextButton({ creating.value = false }) { Text("انصراف") }
                } else Primary("تیکت تازه", Icons.Rounded.Add, !vm.busy) { attachment.value = ""; creating.value = true }
                // optJSONArray returns null when the key is missing or is not an array, so such a
                // response shows the empty-list hint instead of failing.
                val tickets = data.value?.optJSONArray("tickets")
                // The hint waits for a response: while data is still null before the first load,
                // nothing is shown.
                if (data.value != null && (tickets == null || tickets.length() == 0)) Small("هنوز تیکتی نداری. پرسش یا مشکل را با «تیکت تازه» بفرست؛ پاسخ همین‌جا می‌آید.")
                if (tickets != null) repeat(tickets.length()) { i ->
                    val item = tickets.getJSONObject(i)
                    // Opening a ticket shows the list's copy at once and clears current, reply and
                    // attachment. loadSupport then fetches the full ticket into current.
                    Panel(onClick = { open.value = item; current.value = null; reply.value = ""; attachment.value = ""; vm.run { loadSupport(vm, item, current) } }) {
                        Text(item.optString("subject").ifBlank { "تیکت بدون موضوع" }, fontWeight = FontWeight.Bold, maxLines = 2)
                        Small(supportStatus(item))
                    }
                }
            }
        }
    }
}

// Server status words as the user reads them; an unknown one is shown as sent.
private fun supportStatus(t: JSONObject) = when (val s = t.optString("status")) { "closed" -> "بسته شده"; "answered" -> "پاسخ داده شد"; "open", "" -> "باز؛ در انتظار پاسخ"; else -> s }

/** One ticket: its messages, then reply (text and one image), refresh and close / reopen. */
@Composable
private fun ColumnScope.SupportTicket(vm: CarViewModel, t: JSONObject, current: MutableState<JSONObject?>, reply: MutableState<String>, replyId: MutableState<String>, attachment: MutableState<String>, onPick: () -> Unit, onBack: () -> Unit) {
    // Until the full ticket arrives in current, the list copy stands in, so the subject and status
    // show immediately.
    val ticket = current.value ?: t
    TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null); Text("همهٔ تیکت‌ها") }
    Heading(ticket.optString("subject").ifBlank { "تیکت بدون موضوع" })
    Small(supportStatus(ticket))
    // The bar shows only while the full ticket is still missing and a request is running.
    if (current.value == null && vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    val messages = ticket.optJSONArray("messages")
    if (messages != null) repeat(messages.length()) { i ->
        val m = messages.getJSONObject(i); val mine = m.optString("from", "user") == "user"
        // The user's messages get the blue panel and support's messages get white.
        Panel(if (mine) blue else Color.White) {
            Text(if (mine) "شما" else "پشتیبانی", color = muted, fontSize = 10.sp)
            if (m.optString("text").isNotBlank()) Text(m.optString("text"), lineHeight = 24.sp)
            SupportImage(m.optString("image"))
        }
    }
    // A closed ticket hides the reply form and shows a note asking the user to reopen it.
    if (ticket.optString("status") != "closed") Panel {
        OutlinedTextField(reply.value, { reply.value = it.take(4000) }, Modifier.fillMaxWidth().heightIn(min = 96.dp), label = { Text("پاسخ تو") }, shape = RoundedCornerShape(16.dp))
        SupportAttachmentRow(vm, attachment, onPick)
        // Either text or an image is enough to enable sending; SupportSendReply receives replyId
        // and writes its result into current.
        Primary("ارسال پاسخ", Icons.AutoMirrored.Rounded.Send, (reply.value.isNotBlank() || attachment.value.isNotBlank()) && !vm.busy) { vm.run { SupportSendReply(vm, ticket, replyId, reply, attachment, current)() } }
    } else Small("این تیکت بسته است؛ برای پاسخ تازه آن را دوباره باز کن.")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label follows the current status through SupportStatusLabel; both toggling and
        // refreshing write their result into current.
        OutlinedButton(onClick = { vm.run { SupportToggleStatus(t, vm, current)() } }, enabled = !vm.busy) { SupportStatusLabel(ticket) }
        TextButton(onClick = { vm.run { SupportRefresh(vm, t, current)() } }, enabled = !vm.busy) { Icon(Icons.Rounded.Refresh, null); Text("به‌روزرسانی") }
    }
}

/**
 * Image controls shared by the new-ticket form and the reply box: pick or change an image, remove
 * it, and preview the chosen one.
 */
@Composable
private fun SupportAttachmentRow(vm: CarViewModel, attachment: MutableState<String>, onPick: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label reads "change" once an image is set and "add" while attachment is blank.
        TextButton(onClick = onPick, enabled = !vm.busy) { Icon(Icons.Rounded.ImageSearch, null); Text(if (attachment.value.isBlank()) "افزودن تصویر" else "تغییر تصویر") }
        // Removing only clears the stored string, and the preview below then draws nothing.
        if (attachment.value.isNotBlank()) TextButton(onClick = { attachment.value = "" }, enabled = !vm.busy) { Text("حذف تصویر") }
    }
    SupportImage(attachment.value)
}

// Images travel as data URLs; anything else (or a broken one) is only named, not drawn.
@Composable
private fun SupportImage(image: String) {
    // A blank string means no image, so nothing is drawn, not even the label.
    if (image.isBlank()) return
    // Decoding runs once per distinct string because remember is keyed on it; a null result falls
    // back to a text label.
    val bitmap = remember(image) { dataImage(image) }
    if (bitmap != null) Image(bitmap, "تصویر پیوست", Modifier.size(160.dp)) else Small("تصویر پیوست")
}
