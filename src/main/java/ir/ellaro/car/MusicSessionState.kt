/*
 * Holds Compose-observable playback state for a Media3 MediaController bound to DriveMusicService,
 * and forwards UI commands to it. connect() starts an asynchronous controller build. When the
 * build completes on the main thread, the controller is stored, the listener is attached, and
 * every field is refreshed through snapshot(), which the listener repeats on each batch of player
 * events. A coroutine polls position and duration every half second. close() releases everything,
 * and after it connect() does nothing.
 */
package ir.ellaro.car

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class MusicSessionState(private val context: Context) {
    /**
     * Set by close() and checked by both connect() and the future callback, so a build that
     * finishes late never installs a controller after release.
     */
    private var closed = false
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Cancelled in close(), which is what stops the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Null until the build succeeds and again after close(); every command below returns without
     * effect while it is null.
     */
    var controller by mutableStateOf<MediaController?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(false)
        private set
    var id by mutableStateOf("")
        private set
    var title by mutableStateOf("")
        private set
    var artist by mutableStateOf("")
        private set
    var position by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set
    var shuffled by mutableStateOf(false)
        private set
    var repeatMode by mutableIntStateOf(Player.REPEAT_MODE_OFF)
        private set
    /**
     * Each entry pairs a mediaId with its title, or with empty text when the title is missing.
     */
    var queue by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set
    var error by mutableStateOf("")
        private set

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = snapshot(player)
        override fun onPlayerError(e: PlaybackException) {
            error = "پخش انجام نشد؛ اتصال یا فایل را بررسی و دوباره پخش را بزن."
        }
    }

    fun connect() {
        // A non-null future means a build already started, so repeated calls cannot create a
        // second controller.
        if (closed || future != null) return
        val token = SessionToken(context, ComponentName(context, DriveMusicService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        this.future = future
        future.addListener({
            if (closed) return@addListener
            runCatching { future.get() }
                .onSuccess { connected ->
                    controller = connected
                    connected.addListener(listener)
                    snapshot(connected)
                }
                .onFailure { error = "پلیر آماده نشد؛ اپ را دوباره باز کن." }
        }, ContextCompat.getMainExecutor(context))
        // Poll the playback position while the scope is alive.
        scope.launch {
            // The loop is launched before the controller exists, so until then each pass only
            // sleeps. Position advances without firing player events, so polling is what keeps it
            // current between snapshots.
            while (isActive) {
                controller?.let {
                    // An unknown duration comes back negative (TIME_UNSET), so both values are
                    // clamped to 0.
                    position = it.currentPosition.coerceAtLeast(0)
                    duration = it.duration.coerceAtLeast(0)
                }
                delay(500)
            }
        }
    }

    private fun snapshot(player: Player) {
        queue = (0 until player.mediaItemCount).map { index ->
            val item = player.getMediaItemAt(index)
            item.mediaId to (item.mediaMetadata.title?.toString().orEmpty())
        }
        playing = player.isPlaying
        // Buffering only counts while playback is requested, so a paused player waiting for data
        // shows no loading state.
        buffering = player.playbackState == Player.STATE_BUFFERING && player.playWhenReady
        id = player.currentMediaItem?.mediaId.orEmpty()
        title = player.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty()
        artist = player.currentMediaItem?.mediaMetadata?.artist?.toString().orEmpty()
        shuffled = player.shuffleModeEnabled
        repeatMode = player.repeatMode
        position = player.currentPosition.coerceAtLeast(0)
        duration = player.duration.coerceAtLeast(0)
    }

    @Throws(JSONException::class)
    fun play(tracks: List<JSONObject>, index: Int) {
        val player = controller ?: return
        // An out-of-range index returns before the error is cleared or the queue is touched.
        if (index !in tracks.indices) return
        error = ""
        val artwork = Uri.parse("android.resource://${context.packageName}/${R.drawable.midnight_radio}")
        // The whole list is built before setMediaItems runs. A track missing "id" or "title"
        // therefore throws JSONException and leaves the current queue unchanged. A missing artist
        // becomes empty text via optString. Playback starts at index, from position 0.
        player.setMediaItems(tracks.map { track ->
            MediaItem.Builder()
                .setMediaId(track.getString("id"))
                .setUri("ellaro-music://track/${track.getString("id")}")
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(track.getString("title"))
                    .setArtist(track.optString("artist"))
                    .setArtworkUri(artwork)
                    .build())
                .build()
        }, index, 0L)
        player.prepare()
        player.play()
    }

    fun toggle() {
        val player = controller ?: return
        error = ""
        // IDLE, as after stop() or a playback error, needs prepare() before play() has any effect.
        // At ENDED, play() alone would stay at the end, so the player first seeks back. Otherwise
        // the toggle follows playWhenReady rather than isPlaying, so a press during buffering
        // pauses.
        when (player.playbackState) {
            Player.STATE_IDLE -> { player.prepare(); player.play() }
            Player.STATE_ENDED -> { player.seekToDefaultPosition(); player.play() }
            else -> if (player.playWhenReady) player.pause() else player.play()
        }
    }

    fun jump(index: Int) {
        val player = controller ?: return
        if (index in 0 until player.mediaItemCount) {
            player.seekToDefaultPosition(index)
            // prepare() lets a jump also restart an idle player.
            player.prepare()
            player.play()
        }
    }

    fun removeFromQueue(index: Int) {
        val player = controller ?: return
        if (index !in 0 until player.mediaItemCount) return
        player.removeMediaItem(index)
        // Refreshes immediately so the shown queue and its indices match the player.
        snapshot(player)
    }

    fun next() { controller?.seekToNextMediaItem() }
    fun previous() { controller?.seekToPreviousMediaItem() }
    fun seek(ms: Long) { controller?.seekTo(ms) }
    fun shuffle() { controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled; snapshot(it) } }
    fun repeat() {
        controller?.let {
            // Cycles OFF → ALL → ONE → OFF; any other value also resets to OFF.
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
            snapshot(it)
        }
    }
    /**
     * Clearing the items and then snapshotting empties the queue, id, title and artist.
     */
    fun stop() { controller?.stop(); controller?.clearMediaItems(); controller?.let(::snapshot) }

    fun close() {
        // The flag is set first, so a callback still queued on the main executor bails out.
        closed = true
        controller?.removeListener(listener)
        // Cancels a pending build or releases the connected controller.
        future?.let(MediaController::releaseFuture)
        controller = null
        scope.cancel()
    }
}
