package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Constant labels of the screen's chips and buttons.
internal val allFilterLabel: @Composable () -> Unit = @Composable { Text("همهٔ آهنگ‌ها") }
internal val newListLabel: @Composable () -> Unit = @Composable { Text("فهرست تازه") }
internal val renameListLabel: @Composable () -> Unit = @Composable { Text("تغییر نام") }
internal val deleteLabel: @Composable () -> Unit = @Composable { Text("حذف فهرست") }

@Composable internal fun favoritesFilterLabel(favorites: Set<String>) = Text("نشان‌شده‌ها · " + fa(favorites.size))

@Composable internal fun playlistFilterLabel(playlist: JSONObject) = Text(playlist.optString("name"))

/** Filter chip of the music screen (folders, favourites, lists, downloads). */
@Composable
internal fun StudioMusicFilter(selected: Boolean, onSelect: () -> Unit, content: @Composable () -> Unit) =
    FilterChip(selected, onSelect, label = content, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accentSoft, selectedLabelColor = RoadInk))

/** Plays [item] with the whole visible list as the queue, so next/previous follow the order on screen. */
internal fun play(player: MusicSessionState, visible: List<JSONObject>, error: MutableState<String>, item: JSONObject) {
    runCatching { player.play(visible, visible.indexOf(item)) }.onFailure { error.value = "این آهنگ پخش نشد؛ فهرست را به‌روز کن و دوباره بزن." }
}

/**
 * Runs one MusicLibrary change. A failed write (commit false, blank name) becomes a message instead
 * of a crash; a successful one bumps revision so favourites and lists are read again.
 */
internal fun edit(revision: MutableIntState, error: MutableState<String>, block: () -> Unit) {
    runCatching(block).onSuccess { revision.intValue++ }.onFailure { error.value = "تغییر فهرست ذخیره نشد؛ دوباره تلاش کن." }
}

/** Reloads the downloaded tracks, then the catalog; the local list comes first so it plays offline. */
internal fun refresh(scope: CoroutineScope, context: Context, loading: MutableState<Boolean>, error: MutableState<String>, fetchCatalog: suspend () -> JSONObject, catalog: MutableState<JSONObject>, local: MutableState<List<JSONObject>>) {
    loading.value = true
    error.value = ""
    scope.launch {
        try {
            local.value = withContext(Dispatchers.IO) { MusicTracksLoader(context).load() }
            catalog.value = fetchCatalog()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error.value = if (e is ApiError) e.message.orEmpty() else "فهرست موسیقی دریافت نشد؛ اتصال را بررسی کن. دانلودهایت در «دانلودهای من» هست."
        } finally { loading.value = false }
    }
}

/**
 * The music screen: catalog (GET /v1/music/catalog, tracks under "tracks", each with id, title,
 * artist, size, offline and folder), downloads, favourites and lists of [MusicLibrary], and playback
 * through vm.music. [compact] is the glass-sheet form, which leaves out the large intro picture.
 */
@Composable
fun MusicScreen(vm: CarViewModel, compact: Boolean, fetchCatalog: suspend () -> JSONObject) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = vm.music
    val space by vm.repo.space.collectAsState()
    // Favourites and lists belong to the account space, like the remote layout.
    val library = remember(space) { MusicLibrary(context.getSharedPreferences("drive-music", Context.MODE_PRIVATE), space) }
    val query = remember { mutableStateOf("") }
    val selection = remember { mutableStateOf("") }
    val favoritesOnly = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    val folder = remember { mutableStateOf("") }
    val catalog = remember { mutableStateOf(JSONObject()) }
    val local = remember { mutableStateOf(emptyList<JSONObject>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val revision = remember { mutableIntStateOf(0) }
    val removal = remember { mutableStateOf<JSONObject?>(null) }
    val adding = remember { mutableStateOf<JSONObject?>(null) }
    val listName = remember { mutableStateOf("") }
    // null: no name dialog; "": a new list; otherwise the id of the list being renamed.
    val editingList = remember { mutableStateOf<String?>(null) }
    val deleteList = remember { mutableStateOf(false) }
    val showQueue = remember { mutableStateOf(false) }
    val work = remember { WorkManager.getInstance(context).getWorkInfosByTagFlow("music-download") }.collectAsState(emptyList())
    val favorites = remember(library, revision.intValue) { library.favorites() }
    val playlists = remember(library, revision.intValue) { library.lists() }
    val listIds = remember(library, revision.intValue, selection.value) { library.ids(selection.value) }
    val currentId = player.id
    val playing = player.playing

    LaunchedEffect(Unit) { refresh(scope, context, loading, error, fetchCatalog, catalog, local) }
    // A finished download shows as offline-ready only once the local list is read again.
    val finished = work.value.count { it.state == WorkInfo.State.SUCCEEDED }
    LaunchedEffect(finished) { if (finished > 0) local.value = withContext(Dispatchers.IO) { MusicTracksLoader(context).load() } }
    // Playback failures of the session show in the screen's error panel.
    LaunchedEffect(player.error) { if (player.error.isNotBlank()) error.value = player.error }

    val catalogTracks = catalog.value.optJSONArray("tracks") ?: JSONArray()
    val tracks = if (offline.value) local.value else (0 until catalogTracks.length()).map(catalogTracks::getJSONObject)
    // A selected list keeps its own order; its tracks missing from this view are left out.
    val listed = if (selection.value.isBlank()) tracks else listIds.mapNotNull { id -> tracks.firstOrNull { it.optString("id") == id } }
    val needle = query.value.trim()
    val visible = listed.filter { t ->
        (!favoritesOnly.value || t.optString("id") in favorites) &&
            (folder.value.isBlank() || t.optString("folder") == folder.value) &&
            (needle.isEmpty() || t.optString("title").contains(needle, true) || t.optString("artist").contains(needle, true))
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { MusicScreenTitleRow(scope, fetchCatalog, context, loading, error, catalog, local)(this) }
        if (!compact) item { StudioRadioIntro() }
        item { RadioPlayerSection(currentId, player, playing, player.controller).run { Content() } }
        if (currentId.isNotBlank()) item { FavoriteQueueRowImpl(revision, library, currentId, error, favorites, showQueue).invoke(this) }
        // The panel shows the last failed download with the error; without an error the failure shows alone.
        val failed = work.value.lastOrNull { it.state == WorkInfo.State.FAILED }
        if (error.value.isNotBlank()) item { MusicScreenPanelItem(error, work)(this) }
        else if (failed != null) item { DownloadResultMessage(failed).run { Content() } }
        item { Field(query.value, { query.value = it }, "جستجوی آهنگ یا خواننده") }
        item { StudioMusicFilter(offline.value, { offline.value = !offline.value }) { Text("دانلودهای من") } }
        item { FilterRowContent(favoritesOnly, selection, playlists, listName, editingList, favorites, folder).run { invoke() } }
        item { FolderFilterRowImpl(folder, catalog).invoke(this) }
        if (selection.value.isNotBlank()) item { PlaylistPanelItem(playlists, library, visible, selection, listName, editingList, deleteList).run { invoke() } }
        item { DownloadSizeNote(context).run { Content() } }
        item { MusicScreenRowHeader(visible, offline) }
        if (visible.isEmpty()) item { MusicScreenEmptyState(query, selection, favoritesOnly, offline) }
        items(visible.size) { index ->
            TrackItemContent(visible, currentId, local, work, player, context, error, playing, removal, revision, library, listName, adding, selection, favorites).run { Content(index) }
        }
    }

    // One name dialog: add a track to a list (or to a new one), create a list, or rename one.
    if (adding.value != null || editingList.value != null) {
        val track = adding.value
        val target = editingList.value
        val close = { adding.value = null; editingList.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (target == null) "افزودن به فهرست" else if (target.isBlank()) "فهرست تازه" else "تغییر نام فهرست") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (target == null && track != null) playlists.forEach { p ->
                        OutlinedButton({ edit(revision, error) { library.add(p.getString("id"), track.getString("id")) }; close() }) { MusicScreenOutlinedButtonContent(p)(this) }
                    }
                    Field(listName.value, { listName.value = it }, "نام فهرست")
                }
            },
            confirmButton = {
                Button({
                    edit(revision, error) {
                        when {
                            target == null -> library.add(library.create(listName.value), track!!.getString("id"))
                            target.isBlank() -> selection.value = library.create(listName.value)
                            else -> library.rename(target, listName.value)
                        }
                    }
                    close()
                }, enabled = listName.value.isNotBlank()) { MusicScreenButtonLabel(editingList)(this) }
            },
            dismissButton = { TextButton(close) { Text("انصراف") } },
        )
    }

    if (deleteList.value) {
        val name = playlists.firstOrNull { it.getString("id") == selection.value }?.optString("name").orEmpty()
        AlertDialog(
            onDismissRequest = { deleteList.value = false },
            title = { Text("حذف فهرست") },
            text = { Text("فهرست «$name» حذف شود؟ آهنگ‌ها و دانلودها سر جایشان می‌مانند.") },
            confirmButton = {
                TextButton({ val id = selection.value; edit(revision, error) { library.delete(id) }; selection.value = ""; deleteList.value = false }) { Text("حذف") }
            },
            dismissButton = { TextButton({ deleteList.value = false }) { Text("انصراف") } },
        )
    }

    removal.value?.let { track ->
        AlertDialog(
            onDismissRequest = { removal.value = null },
            title = { Text("حذف دانلود") },
            text = { Text("«${track.optString("title")}» از گوشی پاک شود؟ در کتابخانه می‌ماند.") },
            confirmButton = { TextButton({ scope.launch { MusicScreenRemoveTrack(currentId, track, player, context, local, removal).run() } }) { Text("حذف") } },
            dismissButton = { TextButton({ removal.value = null }) { Text("انصراف") } },
        )
    }

    if (showQueue.value) {
        AlertDialog(
            onDismissRequest = { showQueue.value = false },
            title = { Text("صف پخش") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    itemsIndexed(player.queue) { index, entry ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton({ player.jump(index) }, Modifier.weight(1f)) { MusicScreenTrackLabel(entry, currentId)(this) }
                            IconButton({ player.removeFromQueue(index) }) { Icon(Icons.Rounded.Close, "حذف از صف") }
                        }
                    }
                }
            },
            confirmButton = { TextButton({ showQueue.value = false }) { Text("بستن") } },
            dismissButton = {
                Row {
                    IconButton(PlayerToggleAction(player)) { PlayPauseIcon(player) }
                    IconButton(PlayerStopAction(player)) { Icon(Icons.Rounded.Stop, "توقف پخش") }
                }
            },
        )
    }
}
