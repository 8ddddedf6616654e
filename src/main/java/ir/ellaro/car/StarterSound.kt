/*
 * Plays one bundled raw sample through a single-stream SoundPool, but only after a chain of
 * setting and device checks. load stores the sample ID and reports completion, play returns a
 * message for the first blocking condition or for the play result, and stop and close end the
 * stream and release the pool. The shared closed flag keeps every method off the pool after
 * release.
 */
package ir.ellaro.car

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

/**
 * Plays the bundled starter sample from raw/ through SoundPool. ON by default and
 * user-toggled from the setting. It stays quiet whenever the phone is in silent/vibrate
 * (see [play]).
 */
internal class StarterSound(private val context: Context) {

    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * Sample ID from load and stream ID from play; 0 in either means none, which play and stop
     * test for.
     */
    private var sample = 0
    private var stream = 0
    private var closed = false

    fun load(ready: () -> Unit) {
        runCatching {
            // Status 0 is a successful load; callbacks after close are ignored, so ready never
            // fires for a released pool.
            pool.setOnLoadCompleteListener { _, _, status ->
                if (!closed && status == 0) ready()
            }
            sample = pool.load(context, R.raw.motyar_start, 1)
        }
    }

    // The whole playback decision, including the system-service lookups, lives inside one
    // try so any failure ends in a generic "sound unavailable" message.
    fun play(sessionActive: Boolean): String {
        if (closed) return "پخش‌کننده بسته شده است"
        return runCatching {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val notifications =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val preferences = context.getSharedPreferences(MOTYAR_PREFS, Context.MODE_PRIVATE)
            // Checks run in order and the first match wins: with the setting on and a silent
            // ringer, the silent/vibrate message returns even if media volume is also zero.
            when {
                !preferences.getBoolean("startup_sound", true) -> "ابتدا صدای استارت را روشن کن"
                audio.ringerMode != AudioManager.RINGER_MODE_NORMAL -> "گوشی در حالت بی‌صدا یا لرزش است"
                notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL ->
                    "حالت مزاحم‌نشدن گوشی را بررسی کن"
                audio.isMusicActive || sessionActive -> "ابتدا پخش موسیقی را متوقف کن"
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 -> "حجم صدای رسانهٔ گوشی صفر است"
                sample == 0 -> "صدا هنوز آماده نیست"
                else -> {
                    // Ends any earlier stream, then plays at 0.55 per channel, priority 1, no
                    // loop, normal rate; a 0 stream ID means SoundPool refused.
                    stop()
                    stream = pool.play(sample, 0.55f, 0.55f, 1, 0, 1f)
                    if (stream != 0) "تست صدا شروع شد؛ خروجی هدفون یا بلوتوث را هم بررسی کن" else "پخش صدا شروع نشد"
                }
            }
        }.getOrElse { "صدای گوشی در دسترس نیست" }
    }

    fun stop() {
        if (closed || stream == 0) return
        runCatching { pool.stop(stream) }
        stream = 0
    }

    fun close() {
        if (closed) return
        // Runs before closed is set, because stop returns early once closed is true.
        stop()
        closed = true
        runCatching { pool.release() }
    }
}
