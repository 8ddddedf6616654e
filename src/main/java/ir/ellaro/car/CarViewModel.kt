/*
 * Keeps the app's screen-wide UI state in one AndroidViewModel. It holds Compose state for
 * navigation, form editing and status, plus a StateFlow of records from the app repository. Work
 * started through run is refused while busy is set, and its failures become a status message.
 * syncQuiet syncs only outside the guest space. save stores through the repository and then asks
 * ReminderWorker to check.
 */
package ir.ellaro.car

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class CarViewModel(app: Application) : AndroidViewModel(app) {
    val repo = (app as CarApp).repo
    val music = MusicSessionState(app)
    val intro = MotyarIntroState()
    val auth = PhoneAuthState()
    val tourRequested = mutableStateOf(false)
    var initialHomeHandled by mutableStateOf(false)
    val assistantSeed = mutableStateOf("")
    val voiceRequested = mutableStateOf(false)
    val route = mutableStateOf("home")
    val editing = mutableStateOf<Record?>(null)
    val initialDraft = mutableStateOf<JSONObject?>(null)
    var formSession = ""
    val formFields = mutableStateMapOf<String, String>()
    val formRawDates = mutableStateMapOf<String, String>()
    var formBaseline: Map<String, String> = emptyMap()
    var serviceStep by mutableIntStateOf(0)
    var carPromptHandled by mutableStateOf(false)
    var recordsLoaded by mutableStateOf(false)
    /**
     * recordsLoaded turns true on the first emission, which tells an empty list that was loaded
     * apart from the initial emptyList placeholder; upstream collection stops 5 seconds after the
     * last subscriber leaves.
     */
    val rows: StateFlow<List<Record>> = repo.records.onEach { recordsLoaded = true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val engagement = Engagement(app, repo.api)
    var announcements by mutableStateOf<List<JSONObject>>(emptyList())
    var status by mutableStateOf("")
    var busy by mutableStateOf(false)
    override fun onCleared() {
        // Release the music session together with the view model.
        music.close()
        super.onCleared()
    }

    fun refreshEngagement() {
        viewModelScope.launch {
            // New announcements replace the list only while it is empty, so a refresh never drops
            // unread messages; errors are swallowed and the heartbeat still runs.
            runCatching { engagement.refresh() }
                .onSuccess { if (announcements.isEmpty()) announcements = it }
            runCatching { engagement.heartbeat() }
        }
    }

    fun dismissMessage(never: Boolean) {
        announcements.firstOrNull()?.let { engagement.dismiss(it, never) }
        // Announcements are a queue consumed from the head; drop(1) on an empty list yields an
        // empty list.
        announcements = announcements.drop(1)
    }

    fun run(block: suspend () -> Unit) {
        // A call made while another block is running is dropped, not queued.
        if (busy) return
        viewModelScope.launch {
            busy = true
            // An ApiError's own message is shown; any other exception gets a fixed message, and
            // finally clears busy on success or failure.
            try { block() }
            catch (e: Exception) { status = if (e is ApiError) e.message.orEmpty() else "عملیات انجام نشد؛ اتصال اینترنت یا اطلاعات ورودی را بررسی کنید. اطلاعات محلی محفوظ است." }
            finally { busy = false }
        }
    }

    suspend fun syncQuiet() {
        // Guest data stays on the device and is never synced.
        if (repo.space.value == "guest") return
        // Status 401 gets its own message; every other failure, including non-ApiError exceptions,
        // gets the generic one.
        runCatching { repo.sync() }.onFailure { status = when ((it as? ApiError)?.status) {
            401 -> "نشست منقضی شده؛ از بخش حساب خارج و دوباره وارد شوید. اطلاعات محلی محفوظ است."
            else -> "اطلاعات روی گوشی ذخیره شد؛ همگام\u200cسازی انجام نشد."
        } } }

    /**
     * The reminder check runs only after repo.save returns; if the save throws, no check happens.
     */
    suspend fun save(
        kind: String,
        vid: String,
        data: JSONObject,
        old: Record? = null
    ): Record = repo.save(kind, vid, data, old).also { ReminderWorker.check(getApplication()) }
}
