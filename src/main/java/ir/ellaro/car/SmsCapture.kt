/*
 * Captures one-time-code SMS text through the Play services SMS Retriever and passes it to the
 * view model's auth state. rememberSmsCapture keeps a broadcast receiver registered while its
 * composition lives. It returns a suspend function that writes a session id into the shared
 * CaptureSession and then starts either the retriever flow or the user-consent flow. Broadcasts
 * and consent results reach pendingSms only while mayAcceptSms confirms that the auth screen is
 * visible and that its smsSession matches that id.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Returns the only standalone 4- or 6-digit code in the message, or null if there is none or more than one.
fun extractMotyarOtp(message: String, length: Int): String? {
    // Unsupported lengths and messages over 1200 characters return null before any regex work.
    if (length !in listOf(4, 6) || message.length > 1200) return null
    // The lookarounds reject digit runs that touch letters or digits, so an 8-digit run gives no
    // 6-digit match, and toSet lets a repeated identical code still count as one.
    return Regex("(?<![0-9A-Za-z])([0-9]{$length})(?![0-9A-Za-z])").findAll(digits(message))
        .map { it.groupValues[1] }.toSet().singleOrNull()
}

@Composable
fun rememberSmsCapture(vm: CarViewModel): suspend (Boolean, Long) -> Unit {
    // Null text, a hidden screen or a session that no longer matches drops the message.
    fun queue(model: CarViewModel, message: String?, session: Long) {
        if (message != null && mayAcceptSms(model.auth.visible, model.auth.smsSession, session)) model.auth.pendingSms = message
    }
    val c = LocalContext.current; val lifecycle = LocalLifecycleOwner.current.lifecycle; val s = remember { CaptureSession() }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) queue(vm, r.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE), s.consent)
        // Cleared after accept and after decline alike, so one consent launch feeds at most one
        // result.
        s.consent = 0L
    }
    DisposableEffect(c) {
        val rx = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION || !mayAcceptSms(vm.auth.visible, vm.auth.smsSession, s.id)) return
                val st = IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_STATUS, Status::class.java)
                if (st == null || st.statusCode != CommonStatusCodes.SUCCESS) return
                val intentConsent = IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                // The consent intent is launched only while resumed; otherwise the message extra
                // is used, and queue drops it if it is null.
                if (intentConsent != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { s.consent = s.id; runCatching { consent.launch(intentConsent) } }
                else queue(vm, intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE), s.id)
            }
        }
        val registered = runCatching {
            // The send permission limits senders to Play services, and exporting lets its
            // broadcast arrive.
            ContextCompat.registerReceiver(
                c,
                rx,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED
            )
        }.isSuccess
        onDispose {
            // Zeroing id makes mayAcceptSms reject late broadcasts.
            s.id = 0L
            if (registered) runCatching { c.unregisterReceiver(rx) }
        }
    }
    return { retriever, id ->
        s.id = id
        s.consent = 0L
        // Waits at most 1.6 s for the start task; a timeout or failure just returns, without
        // reporting whether listening began.
        withTimeoutOrNull(1_600) {
            suspendCancellableCoroutine { continuation ->
                runCatching {
                    val task = if (retriever) SmsRetriever.getClient(c).startSmsRetriever() else SmsRetriever.getClient(c).startSmsUserConsent(null)
                    task.addOnCompleteListener { if (continuation.isActive) continuation.resume(Unit) }
                }.onFailure { if (continuation.isActive) continuation.resume(Unit) }
            }
        }
    }
}

/**
 * For example, visible with expected 5 and incoming 5 gives true, while expected 0 gives false
 * even for incoming 0, so a cleared session never matches.
 */
fun mayAcceptSms(visible: Boolean, expected: Long, incoming: Long): Boolean =
    visible && expected > 0L && expected == incoming
