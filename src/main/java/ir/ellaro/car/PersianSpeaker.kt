/*
 * Wraps an Android TextToSpeech engine for speaking Persian (fa-IR). The constructor starts the
 * engine, and the init callback sets a Compose-observable ready flag only when setup succeeded and
 * the language was accepted. speak splits long text into chunks that are queued in order, and
 * close releases the engine.
 */
package ir.ellaro.car

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

class PersianSpeaker(context: Context) {

    private var engine: TextToSpeech? = null

    private val readyState: MutableState<Boolean> = mutableStateOf(false)

    val ready: Boolean get() = readyState.value

    init {
        engine = TextToSpeech(context.applicationContext) { status ->
            Handler(Looper.getMainLooper()).post {
                val instance = engine
                val available = status == TextToSpeech.SUCCESS && instance != null
                if (available) {
                    val language = instance?.setLanguage(Locale.forLanguageTag("fa-IR"))
                    val persianAvailable = language != TextToSpeech.LANG_MISSING_DATA &&
                            language != TextToSpeech.LANG_NOT_SUPPORTED
                    // On any failure setReady is never called, so ready stays false.
                    setReady(persianAvailable)
                    instance?.setSpeechRate(0.94f)
                }
            }
        }
    }

    private fun setReady(value: Boolean) {
        readyState.value = value
    }

    fun speak(text: String): Boolean {
        val tts = engine ?: return false
        if (!ready || text.isBlank()) return false
        // The limit is one below the engine's limit and at most 3,000 characters; for example, a
        // 7,000-character text becomes chunks of 3,000, 3,000 and 1,000.
        val maximum = (TextToSpeech.getMaxSpeechInputLength() - 1).coerceAtMost(3_000)
        return text.chunked(maximum.coerceAtLeast(1)).foldIndexed(true) { index, ok, part ->
            if (!ok) return@foldIndexed false
            // The first chunk flushes any speech already queued, and the rest are appended in
            // order.
            val queue = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            tts.speak(part, queue, null, "motyar-companion-${index}") == TextToSpeech.SUCCESS
        }.also { completed ->
            if (!completed) stop()
        }
    }

    fun stop() {
        engine?.stop()
    }

    /**
     * The engine is nulled after shutdown, so a later speak call returns false.
     */
    fun close() {
        stop()
        engine?.shutdown()
        engine = null
        setReady(false)
    }
}
