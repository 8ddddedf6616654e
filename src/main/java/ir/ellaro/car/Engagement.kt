/*
 * Fetches startup announcements from the bootstrap endpoint, picks which to show, records
 * dismissals and sends a throttled heartbeat, keeping all state in the "engagement"
 * SharedPreferences file. refresh and heartbeat both run under one Mutex, so they never run at the
 * same time; dismiss and resetMessages write preferences directly. Each message's dismissal is
 * stored under a key built from its id and revision. EngagementSettings toggles telemetry and
 * resets messages, while StartupMessages shows the first entry of the view model's announcements
 * as a dialog.
 */
package ir.ellaro.car

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Engagement(context: Context, private val api: Api) {
    private val prefs = context.getSharedPreferences("engagement", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * Keys returned by refresh during this process, held only in memory and passed to
     * messageVisible as its last argument.
     */
    private val shown = mutableSetOf<String>()
    /**
     * Zero means no refresh yet, so the first call always passes the 60 s check.
     */
    private var lastRefresh = 0L

    /**
     * Defaults to true when never set.
     */
    var telemetry: Boolean
        get() = prefs.getBoolean("telemetry", true)
        set(value) {
            prefs.edit().putBoolean("telemetry", value).apply()
        }

    /**
     * For id "a" and revision 2 this gives "message:a:2"; a missing id or revision falls back to
     * "" or 0.
     */
    private fun key(m: JSONObject) = "message:${m.optString("id")}:${m.optInt("revision")}"

    private fun allowed(m: JSONObject): Boolean {
        // Holds "never", an ISO date written by dismiss, or nothing when the message was never
        // dismissed.
        val value = prefs.getString(key(m), "")
        // Time is passed in seconds and today as an ISO date; absent starts or ends become 0.
        return messageVisible(
            m.optBoolean("active"),
            m.optLong("starts"),
            m.optLong("ends"),
            System.currentTimeMillis() / 1000,
            m.optString("frequency"),
            value ?: "",
            LocalDate.now().toString(),
            key(m) in shown
        )
    }

    suspend fun refresh(): List<JSONObject> = mutex.withLock {
        val now = System.currentTimeMillis()
        // A call within 60 s returns an empty list, not the earlier result; lastRefresh is set
        // before the request, so a failed fetch also counts.
        if (now - lastRefresh < 60_000L) return@withLock emptyList()
        lastRefresh = now
        // The cache is only usable within two hours (7,200,000 ms) of being saved.
        val cached = prefs.getString("bootstrap", null)?.takeIf {
            now - prefs.getLong("bootstrap_at", 0L) < 7_200_000L
        }
        // Falls back to the cached bootstrap when the request fails
        val payload = runCatching {
            api.call("/v1/app/bootstrap").also {
                prefs.edit().putString("bootstrap", it.toString()).putLong("bootstrap_at", now).apply()
            }
        }.getOrNull() ?: cached?.let { runCatching { JSONObject(it) }.getOrNull() }
        // No payload or no announcements array yields an empty list.
        val messages = payload?.optJSONArray("announcements") ?: return@withLock emptyList()
        // Only the first three entries are looked at; entries that are not objects are skipped.
        val visible = (0 until minOf(3, messages.length())).mapNotNull { messages.optJSONObject(it) }
            .filter { allowed(it) }
        visible.forEach { shown += key(it) }
        visible
    }

    suspend fun heartbeat(): Unit = mutex.withLock {
        val now = System.currentTimeMillis()
        // Runs at most every 15 minutes; heartbeat_at changes only on success, so a failure is
        // retried on the next call.
        if (!telemetry || now - prefs.getLong("heartbeat_at", 0L) < 15 * 60_000L) return@withLock
        var id = prefs.getString("installation_id", null)
        var proof = prefs.getString("proof", null)
        // A new id and proof are generated together when either is missing
        if (id == null || proof == null) {
            id = UUID.randomUUID().toString()
            // The proof is two random UUID strings joined together.
            proof = "" + UUID.randomUUID() + UUID.randomUUID()
            prefs.edit().putString("installation_id", id).putString("proof", proof).apply()
        }
        runCatching {
            api.call("/v1/app/heartbeat", "POST", JSONObject()
                .put("installation_id", id)
                .put("proof", proof)
                .put("version", BuildConfig.VERSION_NAME))
        }.onSuccess { prefs.edit().putLong("heartbeat_at", now).apply() }
    }

    fun dismiss(m: JSONObject, never: Boolean) {
        // Today's date lets a later check compare against the day; "never" hides it for good.
        prefs.edit().putString(key(m), if (never) "never" else LocalDate.now().toString()).apply()
    }

    fun resetMessages() {
        val editor = prefs.edit()
        // Only message keys are removed; the cache, telemetry choice and installation id stay.
        prefs.all.keys.filter { it.startsWith("message:") }.forEach { editor.remove(it) }
        editor.apply()
        shown.clear()
        lastRefresh = 0L
    }
}

/**
 * Account settings of the startup messages: the usage-statistics switch the privacy notice
 * promises, and bringing dismissed messages back.
 */
@Composable
fun EngagementSettings(vm: CarViewModel) {
    // Seeded once from preferences; the switch then updates both the state and the stored value.
    var telemetry by remember { mutableStateOf(vm.engagement.telemetry) }
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("ثبت آمار استفاده", fontWeight = FontWeight.Bold); Small("شناسهٔ تصادفی نصب، نسخه و زمان فعالیت") }
            Switch(telemetry, { telemetry = it; vm.engagement.telemetry = it })
        }
        // resetMessages also lifts the 60 s throttle, so the refresh shows them again at once.
        TextButton({ vm.engagement.resetMessages(); vm.refreshEngagement() }, content = EngagementResetLabel)
    }
}

/**
 * The startup messages of /v1/app/bootstrap, one at a time over the app. "Close" hides one by its
 * frequency (for today, or for good if it shows once); the other button hides it for good.
 * Fetching, and the heartbeat, start when this is first composed.
 */
@Composable
fun StartupMessages(vm: CarViewModel) {
    LaunchedEffect(Unit) { vm.refreshEngagement() }
    // With no announcements nothing is drawn.
    val message = vm.announcements.firstOrNull() ?: return
    // Tapping outside the dialog acts like Close.
    AlertDialog(
        onDismissRequest = { vm.dismissMessage(false) },
        confirmButton = { TextButton({ vm.dismissMessage(false) }, content = EngagementCloseLabel) },
        dismissButton = { TextButton({ vm.dismissMessage(true) }) { Text("دیگر نشان نده") } },
        title = message.optString("title").takeIf { it.isNotBlank() }?.let { title -> { Text(title) } },
        text = { Text(message.optString("body")) },
    )
}
