/*
 * Builds the car assistant chat screen, the account screen and the family-sharing screen, plus the
 * helpers the chat uses. The chat stores its threads in the "chat" SharedPreferences through
 * ConversationLibrary, keyed by space and car. It copies the open thread into a state list, and
 * each send posts the message to /v1/assistant inside vm.run, together with the turns from
 * chatHistory and, if the user opts in, the text from assistantContext; the list is then written
 * back. Voice input goes through listen, which starts the speech recognizer whose result fills the
 * input field. AssistantReply shows reply text with a typing reveal and light markdown, and the
 * account and family screens pass their actions to helpers run inside vm.run.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AssistantScreen(car: Record?, vm: CarViewModel, onReminder: (JSONObject) -> Unit) {
    // The key scopes the library and most remembered state, so switching space or car resets the
    // thread, draft and attachment; for example, space "s1" with no car gives "s1:general".
    val ctx = LocalContext.current; val user by vm.repo.user.collectAsState(); val space by vm.repo.space.collectAsState(); val rowsState = vm.rows.collectAsState(); val rows by rowsState; val carId = car?.id ?: "general"; val key = "$space:$carId"; val prefs = ctx.getSharedPreferences("chat", Context.MODE_PRIVATE)
    // The library is rebuilt only when the key changes, so every chat of one car in one space
    // shares it.
    val library = remember(key) { ConversationLibrary(prefs, key) }
    // threadId starts from the library's active thread. revision is a plain counter bumped after
    // each write so that current is read again. The attachment and the context checkbox reset
    // whenever the thread changes.
    var threadId by remember(key) { mutableStateOf(library.active()) }; var revision by remember(key) { mutableIntStateOf(0) }; val attachmentState = remember(key, threadId) { mutableStateOf("") }; var attachment by attachmentState; var useContext by remember(key, threadId) { mutableStateOf(false) }
    // current is null when no stored thread has this id, and the header then falls back to a
    // default title.
    val current = remember(key, threadId, revision) { library.all().firstOrNull { it.getString("id") == threadId } }
    // The stored messages are copied into the list once per key and thread, and a missing array
    // gives an empty list. From then on the list is what the screen shows, and persist writes it
    // back.
    val thread = remember(key, threadId) { mutableStateListOf<Pair<String, String>>().also { list ->
        val values = current?.optJSONArray("messages") ?: JSONArray()
        repeat(values.length()) { val item = values.getJSONObject(it); list += item.getString("role") to item.getString("content") }
    } }
    // reveal holds the latest reply text and is shared with the reply bubbles through revealState.
    // The draft is kept per thread, while listening and the help dialog are not keyed. Voice is
    // allowed unless the user object sets voice_companion to false.
    val revealState = remember(key, threadId) { mutableStateOf("") }; var reveal by revealState; val textState = remember(key, threadId) { mutableStateOf("") }; var text by textState; val speaker = rememberPersianSpeaker(); val listeningState = remember { mutableStateOf(false) }; var listening by listeningState; var voiceHelp by remember { mutableStateOf(false) }; var assistantMenu by remember(key) { mutableStateOf(false) }; val voiceAllowed = user.optBoolean("voice_companion", true)
    // Scrolls to the last message when the thread changes, grows or busy flips; it never runs for
    // an empty thread.
    val scroll = rememberLazyListState(); LaunchedEffect(threadId, thread.size, vm.busy) { if (thread.isNotEmpty()) scroll.animateScrollToItem(thread.size - 1) }
    // The picked image is kept as a base64 data URL and sent with the next message. readPhoto
    // reads it off the main thread, turned upright, scaled down and capped in size.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) vm.run { readAttachment(ctx, uri, attachmentState) } }
    // listening is cleared on every return. Only the first result counts, and only on RESULT_OK
    // with non-blank text. It replaces the draft rather than appending to it, and is capped at
    // 6000 characters like typed input.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        listening = false; val value = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty(); if (result.resultCode == Activity.RESULT_OK && value.isNotBlank()) text = value.take(6000)
    }
    // A local wrapper so the mic button and the request effect both call listen with the same
    // arguments.
    fun listen() = listen(voiceAllowed, vm, speaker, listeningState, voice)
    // The request flag is reset before listening starts, so the effect does not fire again for the
    // same request.
    LaunchedEffect(vm.voiceRequested.value) { if (vm.voiceRequested.value) { vm.voiceRequested.value = false; listen() } }
    // A seed drafted elsewhere overwrites the current draft and is then cleared. Keying on key as
    // well means a seed set while switching cars is still applied after the switch.
    LaunchedEffect(key, vm.assistantSeed.value) { if (vm.assistantSeed.value.isNotBlank()) { text = vm.assistantSeed.value; vm.assistantSeed.value = "" } }
    // Every change to the thread list must go through persist so that the stored copy and the
    // title lookup stay in step.
    fun persist() { library.save(threadId, thread); revision++ }
    // The order of checks matters: a guest space opens login before anything else, and a blank
    // draft with a photo is sent with a fixed prompt. The call stops on empty input, while a
    // request is running, or at the 1000-message cap.
    fun send() {
        if (vm.repo.space.value == "guest") { vm.showLogin(); return }
        val value = text.trim().ifBlank { if (attachment.isNotBlank()) "تصویر خودرو را بررسی کن؛ اگر نشانه‌ای نامشخص است سؤال بپرس." else "" }
        // At 1000 stored messages the send is refused with a status note and the draft is kept, so
        // the user can move it to a new chat.
        if (value.isBlank() || vm.busy) return; if (thread.size >= 1_000) { vm.status = "این گفتگو طولانی شده؛ برای ادامه چت تازه بساز. پیام‌های قبلی محفوظ می‌مانند."; return }
        val photo = attachment
        // History is taken before the new message is appended, so it holds only earlier turns;
        // with 12 stored turns it carries turns 3 to 12, and the new text goes separately as
        // "message".
        val history = chatHistory(thread); thread += "user" to value; text = ""; persist()
        // Context records go only when the box is ticked (assistantContext). On failure, the
        // optimistic user message is removed if it is still last, and the text is restored for
        // retry. The error is rethrown. The attachment is cleared only after a reply arrives.
        vm.run { try { val body = JSONObject().put("message", value).put("history", history).put("use_context", useContext); if (photo.isNotBlank()) body.put("image", photo); if (car != null && car.version > 0) body.put("vehicle_id", car.id); if (useContext && car != null) body.put("local_context", assistantContext(car, rows)); val reply = vm.repo.api.call("/v1/assistant", "POST", body); reveal = reply.getString("reply"); thread += "assistant" to reveal; attachment = ""; persist(); runCatching { vm.repo.refresh() } } catch (error: Exception) { if (thread.lastOrNull() == "user" to value) thread.removeAt(thread.lastIndex); text = value; persist(); throw error } }
    }
    // The screen stacks a header, the message list, the attachment row, the empty-thread
    // shortcuts, the input bar and the dialogs.
    Column(Modifier.fillMaxSize().background(RoadPaper), verticalArrangement = Arrangement.Top) {
        Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp).padding(top = 15.dp, bottom = 5.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                // The orb animates while a request runs or the recognizer is open.
                Box(Modifier.size(54.dp).background(ink, RoundedCornerShape(16.dp))) { CompanionOrb(Modifier.fillMaxSize(), vm.busy || listening) }
                // The daily quota line is shown only when the user object has ai_remaining, and
                // the number is formatted through fa.
                Column(Modifier.weight(1f)) { Text("دستیار خودرو", fontWeight = FontWeight.Bold, fontSize = 21.sp); Text(if (user.has("ai_remaining")) "${fa(user.optInt("ai_remaining"))} درخواست باقی‌مانده امروز" else "همراهِ نگهداری و سؤال‌های تو", color = muted, fontSize = 10.sp) }
                IconButton(onClick = { speaker.stop(); assistantMenu = true }, enabled = !vm.busy) { Text("☰", color = ink, fontSize = 24.sp) }
                // A new thread becomes current on success, which re-keys all per-thread state. A
                // failure shows its message, or a fallback, as the status.
                IconButton(onClick = { speaker.stop(); runCatching { library.create() }.onSuccess { threadId = it }.onFailure { vm.status = it.message ?: "چت تازه ساخته نشد" } }, enabled = !vm.busy) { Text("+", color = ink, fontSize = 28.sp) }
            }
            // optString returns an empty string for a missing title, so the fallback title appears
            // only when current is null.
            Text(current?.optString("title") ?: "گفت‌وگوی تازه", color = muted, fontSize = 12.sp, maxLines = 1)
            // Without a car the checkbox is disabled, and send also checks for a car before adding
            // local_context.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Checkbox(useContext, onCheckedChange = { useContext = it }, Modifier.size(36.dp), enabled = car != null); Text(if (car == null) "گفت‌وگوی عمومی؛ بدون ارسال سوابق" else "استفاده از سوابق ${car.text("title")} با اجازهٔ من", color = muted, fontSize = 10.sp) }
        }
        // weight(1f) lets the list fill the space between the header and the input bar.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = scroll, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (thread.isEmpty()) {
                // With an empty thread and a selected car, up to three of the car's record titles
                // are offered. Tapping one fills the input field.
                // The guided intro and the car's hint cards only draft a question into the field.
                item(content = AssistantIntroItem(textState)); item(content = AssistantHintsItem(car, textState, rowsState))
                // Uses the same record filter as assistantContext but takes the first three in the
                // order of rows, not newest first.
                item { rows.filter { car != null && !it.deleted && it.vehicleId == car.id && it.kind != "car" }.take(3).forEach { record -> TextButton(onClick = { text = record.text("title") }) { Text(record.text("title"), color = muted, fontSize = 12.sp) } } }
                // Echoes the drafted question under the intro while the thread is still empty.
                item { if (text.isNotBlank()) Small(text) }
            }
            // User messages align to Start and replies to End, and only user bubbles are drawn
            // inline here.
            itemsIndexed(thread) { index, item ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (item.first == "user") Arrangement.Start else Arrangement.End) {
                    if (item.first == "user") Box(Modifier.clip(RoundedCornerShape(15.dp)).background(ink).padding(13.dp, 10.dp)) { SelectionContainer { Text(item.second, color = Color.White, fontSize = 14.sp, lineHeight = 25.sp) } }
                    // The reply bubble carries copy, speak, reminder and save actions.
                    else AssistantItemContent(thread, thread, vm, speaker, car, onReminder, revealState)(this@itemsIndexed, index)
                }
            }
            // The progress bar is the last list item while a request runs.
            if (vm.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
        // This row shows only while a photo waits to be sent with the next message.
        if (attachment.isNotBlank()) Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Everything up to the first comma, the data URL header, is dropped before decoding. A
            // decode failure gives a null preview, so the row stays but without a thumbnail. The
            // result is remembered per attachment, so decoding does not repeat on every
            // recomposition.
            val preview = remember(attachment) { runCatching { Base64.decode(attachment.substringAfter(','), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull() }
            if (preview != null) Image(preview.asImageBitmap(), "تصویر انتخاب‌شده برای دستیار", Modifier.size(48.dp))
            Text("تصویر با پیام بعدی ارسال می‌شود", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
            // Clearing the attachment drops the photo before it is sent, and the button is
            // disabled during a request.
            IconButton(onClick = { attachment = "" }, enabled = !vm.busy) { Text("×", color = ink, fontSize = 20.sp) }
        }
        if (listening) Small("گفتارت را بگو؛ متن قبل از ارسال قابل ویرایش است.")
        // The help and care shortcuts appear only before the first message of a thread.
        if (thread.isEmpty()) TextButton(onClick = { voiceHelp = true }, Modifier.padding(horizontal = 14.dp)) { Icon(Icons.Rounded.Info, null) }
        // Switching the app route to "care" leaves this screen.
        if (thread.isEmpty()) TextButton(onClick = { vm.route.value = "care" }, Modifier.padding(horizontal = 14.dp)) { Icon(Icons.Rounded.Build, null) }
        Surface(color = Color.White, shadowElevation = 3.dp) {
            Row(Modifier.padding(14.dp, 10.dp).imePadding(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Surface(shape = RoundedCornerShape(20.dp), color = Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, line), modifier = Modifier.weight(1f)) {
                    // Typed input is capped at 6000 characters, and the placeholder shows only
                    // while the draft is blank.
                    Row(verticalAlignment = Alignment.CenterVertically) { BasicTextField(text, { text = it.take(6000) }, enabled = !vm.busy, textStyle = TextStyle(color = ink, fontSize = 14.sp), decorationBox = { box -> Box(Modifier.padding(12.dp), contentAlignment = Alignment.CenterEnd) { if (text.isBlank()) Text("سؤال، گزارش نگهداری یا تصویر", color = muted, fontSize = 13.sp); box() } }, modifier = Modifier.weight(1f))
                    IconButton(onClick = { listen() }, enabled = !vm.busy) { Text("◉", color = Ignition, fontSize = 21.sp) }; IconButton(onClick = { imagePicker.launch("image/*") }, enabled = !vm.busy) { Icon(Icons.Rounded.ImageSearch, "افزودن تصویر", tint = muted) } }
                }
                // Enabled with text or a photo, which matches send's fallback prompt for a
                // photo-only message.
                FilledIconButton(onClick = ::send, Modifier.size(49.dp), enabled = (text.isNotBlank() || attachment.isNotBlank()) && !vm.busy, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Ignition, contentColor = ink)) { Icon(Icons.AutoMirrored.Rounded.Send, "ارسال") }
            }
        }
        if (voiceHelp) AlertDialog(onDismissRequest = { voiceHelp = false }, confirmButton = { TextButton(onClick = { voiceHelp = false }) { Text("بستن") } }, title = { Text("همراه صوتی") }, text = { Text("با گفتگوی سیستم مستقل نوشته، گفته‌شده و صدای فارسی گوشی، از خودرو بگو یا سؤال‌ها را پاسخ بده. متن قبل از ارسال قابل ویرایش است؛ پاسخ‌های مهم را هنگام رانندگی شنیداری دنبال کن.") })
        // Selecting a thread stops speech, records it as active and bumps revision. The change
        // callback bumps revision and, if the current thread is gone or archived, falls back to
        // library.active().
        if (assistantMenu) ConversationDrawer(library, threadId, vm.busy, { speaker.stop(); library.select(it); threadId = it; revision++ }, { revision++; if (library.all().none { it.getString("id") == threadId && !it.optBoolean("archived") }) threadId = library.active() }, { assistantMenu = false }, { vm.status = it })
    }
}
/** The history sent with a message: the last 10 turns before it, as [{role, content}]. */
internal fun chatHistory(thread: List<Pair<String, String>>) = JSONArray(thread.takeLast(10).map { JSONObject().put("role", it.first).put("content", it.second) })

/**
 * The records the assistant may read, as the text of a [{kind, data}] array (chat and analysis send
 * the same): the car plus at most 59 of its live, non-car records, newest date first, each without
 * photo, plate and policy. An entry is added only while the array stays under 23,000 characters, so
 * a large record is skipped and a later smaller one may still fit.
 */
internal fun assistantContext(car: Record, rows: List<Record>): String {
    // The size check re-serializes the whole array for every candidate. The empty array "[]" has 2
    // characters, so the car's entry fits only if it is under 22,997; with 22,500 already used, a
    // 600-character entry gives 22,500 + 600 + 1 = 23,101 and is skipped.
    val context = JSONArray()
    (listOf(car) + rows.filter { !it.deleted && it.vehicleId == car.id && it.kind != "car" }.sortedByDescending { it.text("date") }.take(59)).forEach { item ->
        val entry = JSONObject().put("kind", item.kind).put("data", item.json().apply { remove("photo"); remove("plate"); remove("policy") })
        // The 1 is the comma that joins the entry to the ones before it.
        if (context.toString().length + entry.toString().length + 1 < 23_000) context.put(entry)
    }
    // Returned as text, so the request body carries it as a string, not a nested array.
    return context.toString()
}

/** Opens the fa-IR speech recognizer; voice's result callback fills the chat field. */
fun listen(enabled: Boolean, vm: CarViewModel, speaker: PersianSpeaker, listening: MutableState<Boolean>, voice: ManagedActivityResultLauncher<Intent, ActivityResult>) {
        // When voice is disabled for the user, only a status note is set, and listening is never
        // raised.
        if (!enabled) { vm.status = "همراه صوتی توسط مدیر غیرفعال شده؛ می‌توانی تایپ کنی."; return }
        // Speech and music are stopped so the recognizer does not hear the phone itself. toggle is
        // called only while music is playing or buffering, so an idle player is left as it is.
        speaker.stop()
        if (vm.music.playing || vm.music.buffering) vm.music.toggle()
        // Set before launching so the hint shows at once. It is reset by the result callback or by
        // the failure branch below.
        listening.value = true
        runCatching {
            // If no recognizer activity can be launched, the failure branch clears listening and
            // asks the user to type instead.
            voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR").putExtra(RecognizerIntent.EXTRA_PROMPT, "از ماشینت بگو؛ متن را قبل از ارسال تأیید می‌کنی"))
        }.onFailure { listening.value = false; vm.status = "تشخیص گفتار فارسی روی این گوشی در دسترس نیست؛ متن را بنویس." }
}
/**
 * visible counts how many characters are shown. It resets when content changes and starts at 0
 * only when animate is true.
 */
@Composable internal fun AssistantReply(content: String, animate: Boolean) {
    var visible by remember(content) { mutableIntStateOf(if (animate) 0 else content.length) }
    // Reveals 18 characters every 12 ms; a 100-character reply goes 18, 36, 54, 72, 90, 100 in six
    // steps. Without animation the full length is shown at once.
    LaunchedEffect(content, animate) { if (!animate) { visible = content.length; return@LaunchedEffect }; while (visible < content.length) { visible = (visible + 18).coerceAtMost(content.length); delay(12) } }
    val rendered = remember(content, visible) {
        // Only the shown prefix is cleaned: 1 to 4 leading # and their spaces are removed, and "-
        // " bullets become "• ". A bold pair cut by the reveal shows raw asterisks until its
        // closing pair appears.
        val shown = content.take(visible).replace(Regex("(?m)^#{1,4} +"), "").replace(Regex("(?m)^- +"), "• ")
        // The match is non-greedy, so "**a** and **b**" gives two bold runs with plain text
        // between them. Because . skips newlines, a bold run never spans lines.
        buildAnnotatedString { var lastEnd = 0; Regex("\\*\\*(.+?)\\*\\*").findAll(shown).forEach { match -> append(shown.substring(lastEnd, match.range.first)); withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(match.groupValues[1]) }; lastEnd = match.range.last + 1 }; append(shown.substring(lastEnd)) }
    }
    SelectionContainer { Text(rendered, fontSize = 14.sp, lineHeight = 25.sp) }
}
@Composable
fun AccountScreen(vm: CarViewModel, user: JSONObject, rows: List<Record>, onAdd: () -> Unit, onEdit: (Record) -> Unit, onExport: () -> Unit, onImport: () -> Unit, onFamily: () -> Unit, onMembership: () -> Unit, requestNotifications: () -> Unit) {
    // Both dialog flags live here and are passed to the content so that it can open them.
    val logout = remember { mutableStateOf(false) }; val settingsOpen = remember { mutableStateOf(false) }; val ctx = LocalContext.current
    // The reminder switch reads "enabled" from the "reminders" preferences, defaulting to true,
    // and is seeded only once per composition.
    val preferences = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE); val remindersOn = remember { mutableStateOf(preferences.getBoolean("enabled", true)) }
    // AccountScreenContent receives the preferences and state holders, so its toggles and the
    // settings and logout flags change this screen's state.
    Page { RoadHeader("حساب و داده", "کالبد واحد دارایی‌های خودرو", RoadScene.ACCOUNT); AccountScreenContent(user, rows, vm, onMembership, onFamily, onAdd, onExport, onImport, onEdit, settingsOpen, ctx, requestNotifications, preferences, remindersOn, logout) }
    // The dialog is closed by logoutAccount after the logout call, so if that call throws, the dialog
    // stays open.
    if (logout.value) AlertDialog(onDismissRequest = { logout.value = false }, confirmButton = { TextButton({ vm.run { logoutAccount(vm, logout) } }) { Text("خروج") } }, dismissButton = { TextButton({ logout.value = false }){ Text("انصراف") } }, title = { Text("خروج") }, text = { Text("از حساب خارج می‌شوی؟") })
}
/**
 * The invite code and the member list reset when the selected car changes, while the join code
 * typed below does not.
 */
@Composable fun FamilyScreen(car: Record?, vm: CarViewModel) {
    // members starts empty and fills only when the owner asks for the list.
    val invite = remember(car?.id) { mutableStateOf("") }; val code = remember { mutableStateOf("") }; val members = remember(car?.id) { mutableStateOf(JSONArray()) }; val user by vm.repo.user.collectAsState(); val ctx = LocalContext.current
    // Owner controls require that the car's owner equals the user's id and that the car has a
    // version above 0.
    val owner = car != null && car.owner == user.optString("id") && car.version > 0
    // Only the owner sees invite creation and the member list, with each member titled by name or,
    // failing that, phone. Others see a note instead, and the join-code panel shows for everyone.
    Page { RoadHeader("یک ماشین، سوابق مشترک", "دعوت اعضای خانواده، با مدیریت مالک خودرو", RoadScene.FAMILY); RoadNotice("دسترسی اعضای دعوت‌شده", "عضو می‌تواند سوابق و کیلومتر را ویرایش کند؛ حذف خودرو و مدیریت اعضا فقط با مالک است."); if (owner && car != null) { Heading(car.text("title")); Primary("ساخت کد دعوت ۲۴ ساعته", Icons.Rounded.PersonAdd) { vm.run { sendInvite(vm, car, invite) } }; if (invite.value.isNotBlank()) Panel(ice) { FamilyInviteContent(ctx, invite)(this) }; OutlinedButton({ vm.run { loadMembers(vm, car, members) } }) { Text("نمایش اعضا") }; repeat(members.value.length()) { val item = members.value.getJSONObject(it); Panel { Text(item.optString("name").ifBlank { item.optString("phone") }, fontWeight = FontWeight.Bold); FamilyMemberPhoneContent(item, vm, car, members) } } } else Small("ساخت دعوت به حساب مالک، بستهٔ فعال و همگام‌سازی خودرو نیاز دارد."); Panel { JoinCodeContent(vm, code) } }
}
