/*
 * A media session service that plays music with ExoPlayer and shows a notification. Media URIs
 * with the ellaro-music scheme are resolved when they are loaded: a track plays from a local file
 * when both its audio file and its metadata file exist. Otherwise the track's play URL is fetched
 * from the API and must use https. The session keeps the player alive. Both are released together
 * when the service is destroyed.
 */
package ir.ellaro.car

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DriveMusicService : MediaSessionService() {
    /**
     * This is null before onCreate and after onDestroy, so onGetSession returns null then.
     */
    private var session: MediaSession? = null
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val context = this
        setMediaNotificationProvider(DefaultMediaNotificationProvider(context).apply { setSmallIcon(R.drawable.ic_motyar_notification) })
        // Local tracks play from disk when both audio and metadata exist; otherwise a streaming URL is fetched.
        val dataSourceFactory = ResolvingDataSource.Factory(DefaultDataSource.Factory(context)) { spec ->
            if (spec.uri.scheme != "ellaro-music") spec else {
                // The track id is the last path segment, or empty if there is none.
                val id = spec.uri.lastPathSegment.orEmpty()
                MusicFiles.safe(id)
                val audio = MusicFiles.audio(context, id)
                spec.withUri(
                    if (audio.isFile && MusicFiles.meta(context, id).isFile) Uri.fromFile(audio) else runBlocking(Dispatchers.IO) {
                        // runBlocking holds the data loading thread until the API call returns the
                        // url field.
                        val url = (context.application as CarApp).repo.api.call("/v1/music/tracks/$id/play").getString("url")
                        // If the scheme is not https, this throws and the load fails.
                        require(Uri.parse(url).scheme == "https")
                        Uri.parse(url)
                    }
                )
            }
        }
        val player = ExoPlayer.Builder(context)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
            // Passing true lets the player manage audio focus by itself.
            setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            // Playback pauses when the output becomes noisy, for example when headphones are
            // unplugged.
            setHandleAudioBecomingNoisy(true)
        }
        // Tapping the notification opens MainActivity with open_music set to true.
        val activity = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java).putExtra("open_music", true), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(context, player).setSessionActivity(activity).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session
    /**
     * When the app's task is removed, the service stops unless the player is set to keep playing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { if (session?.player?.playWhenReady != true) stopSelf() }
    /**
     * The player is released before the session.
     */
    override fun onDestroy() { session?.run { player.release(); release() }; session = null; super.onDestroy() }
}
