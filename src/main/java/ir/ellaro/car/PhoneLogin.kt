/*
 * Runs a phone-number and one-time-code sign-in in Jetpack Compose, with all state kept in the
 * shared `vm.auth` object. `PhoneLoginDialog` shows only while `auth.visible` is true and passes a
 * ticking clock into `PhoneLoginSheet`. It also runs two effects: one fills the code from a
 * pending SMS, and one submits a complete code on its own. The sheet switches between a phone step
 * and a code step by `auth.codeStep`, and reaches `requestCode` and `verifyCode` through
 * callbacks. Both calls set `auth.busy` first and clear it in `finally`, which disables the
 * sheet's fields and buttons while a call runs.
 */
package ir.ellaro.car

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PhoneLoginDialog(vm: CarViewModel) {
    val auth = vm.auth
    // Returning here leaves composition, so the effects below stop, and the clock loop is
    // cancelled while the dialog is hidden.
    if (!auth.visible) return
    // The returned action becomes `requestCode`'s `beforeSend`, which receives whether the server
    // enables the SMS retriever and the current session number.
    val smsCaptureAction = rememberSmsCapture(vm)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting the lifecycle state restarts both effects when the screen resumes, so work that
    // was skipped while paused is retried.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()

    // An SMS that arrives while busy or before the code step stays in `pendingSms` and is handled
    // once a key changes. It is cleared before parsing so one message is used once. An expired
    // message is dropped, and a null parse leaves the typed code unchanged.
    LaunchedEffect(auth.pendingSms, auth.codeStep, auth.busy, lifecycleState) {
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        if (auth.pendingSms.isBlank() || !auth.codeStep || auth.busy) return@LaunchedEffect
        val message = auth.pendingSms
        auth.pendingSms = ""
        val currentTime = SystemClock.elapsedRealtime()
        if (remainingSeconds(auth.expiresAt, currentTime) > 0) {
            extractMotyarOtp(message, auth.codeLength)?.let { auth.code = it }
        }
    }
    // Submits automatically once the code reaches full length. For example, with a length of 6,
    // the fifth digit does nothing and the sixth triggers one `verifyCode`.
    LaunchedEffect(auth.code, auth.codeStep, auth.busy, lifecycleState) {
        if (lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
            auth.codeStep &&
            !auth.busy &&
            auth.code.length == auth.codeLength &&
            auth.code != auth.autoAttempted &&
            remainingSeconds(auth.expiresAt, SystemClock.elapsedRealtime()) > 0
        ) {
            // Recording the code before the call means that after a failure, when `busy` turns
            // false again, the same code is not resubmitted; the user has to change it.
            auth.autoAttempted = auth.code
            vm.verifyCode()
        }
    }

    val currentTime = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Refreshes the clock that drives the countdowns in the sheet.
    LaunchedEffect(auth.visible) {
        // A 250 ms tick keeps the countdowns within a quarter second of the real time. The loop
        // ends when this composable leaves composition.
        while (true) {
            currentTime.longValue = SystemClock.elapsedRealtime()
            delay(250)
        }
    }

    // Back presses and outside taps close the dialog only while no request is running.
    Dialog(
        onDismissRequest = { if (!auth.busy) auth.visible = false },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // `imePadding` lifts the sheet above the on-screen keyboard.
        Box(
            modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding().padding(17.dp),
            contentAlignment = Alignment.Center,
        ) {
            PhoneLoginSheet(
                auth = auth,
                nowMillis = currentTime.longValue,
                onRequest = { vm.requestCode(smsCaptureAction) },
                onVerify = vm::verifyCode,
                onDismiss = { if (!auth.busy) auth.visible = false },
            )
        }
    }
}

@Composable fun PhoneLoginSheet(
    auth: PhoneAuthState,
    nowMillis: Long,
    onRequest: () -> Unit,
    onVerify: () -> Unit,
    onDismiss: () -> Unit
) {
    // Every deadline is an `elapsedRealtime` millisecond value, and a result of 0 is treated as
    // expired or free.
    val resendSeconds = remainingSeconds(auth.retryAt, nowMillis)
    // The cooldown is looked up by `iranMobile`'s result, the same key `requestCode` stores under.
    // An invalid number gives null, then 0, which means no limit.
    val resendLimit = iranMobile(auth.phone)?.let { auth.cooldowns[it] }
    val resendLimitSeconds = remainingSeconds(resendLimit ?: 0L, nowMillis)
    val codeSeconds = remainingSeconds(auth.expiresAt, nowMillis)
    val codeFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    Column(
        Modifier.widthIn(max = 430.dp).fillMaxWidth()
            .clip(RoundedCornerShape(27.dp)).background(Color.White).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        Box(Modifier.fillMaxWidth().height(150.dp).background(ink)) {
            MotyarGarageStage(
                Modifier.fillMaxWidth(0.43f).height(105.dp).align(Alignment.CenterEnd).offset(y = 10.dp)
            )
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                StudioEyebrow(if (auth.codeStep) "ACCOUNT / 02" else "ACCOUNT / 01", Color.White)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDismiss, enabled = !auth.busy) {
                    Icon(Icons.Rounded.Close, "بستن", tint = Color.White)
                }
            }
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth(0.58f).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("حسابِ تو،\nمسیرِ تو.", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("موتیار، همراه هر روز ماشینت", color = Color(0xFFD7D3CE), fontSize = 11.sp)
            }
        }
        Column(Modifier.padding(21.dp), verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.Start) {
            Text(
                if (auth.codeStep) "فقط یک کد تا ورود" else "ورود به حساب",
                color = ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (auth.codeStep) "کد ${auth.codeLength.fa()} رقمی پیامک‌شده به ${auth.sentPhone.fa()} را وارد کن."
                else "شمارهٔ موبایلت را وارد کن؛ ورودت با یک کد انجام می‌شود.",
                color = muted,
                fontSize = 13.sp,
                lineHeight = 23.sp
            )
            // Forces left-to-right layout so digits and phone numbers read correctly inside the
            // right-to-left UI.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                if (auth.codeStep) {
                    OutlinedTextField(
                        value = auth.code,
                        onValueChange = { auth.code = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(codeFocusRequester),
                        enabled = !auth.busy,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                } else {
                    OutlinedTextField(
                        value = auth.phone,
                        onValueChange = { auth.phone = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !auth.busy,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                }
            }
            if (auth.codeStep) {
                // Keyed on `codeStep`, so focus moves and the keyboard opens once each time the
                // code step begins.
                LaunchedEffect(auth.codeStep) {
                    codeFocusRequester.requestFocus()
                    keyboardController?.show()
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(43.dp), contentAlignment = Alignment.Center) {
                        // Shows the share of the lifetime left; 90 of 180 seconds gives 0.5. The
                        // minimum of 1 avoids dividing by zero when the lifetime is 0.
                        CircularProgressIndicator(
                            progress = {
                                (codeSeconds.toFloat() / auth.lifetimeSeconds.coerceAtLeast(1))
                                    .coerceIn(0f, 1f)
                            },
                            modifier = Modifier.fillMaxSize(),
                            color = accent,
                            strokeWidth = 2.dp,
                            trackColor = line
                        )
                        Text(
                            codeSeconds.fa(),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("اعتبار کد", color = muted, fontSize = 11.sp)
                        // The seconds are zero-padded before digit conversion, so 125 seconds
                        // shows as 2:05.
                        Text(
                            if (codeSeconds > 0) {
                                "${(codeSeconds / 60).fa()}:" +
                                    "${(codeSeconds % 60).toString().padStart(2, '0').fa()}"
                            } else {
                                "کد منقضی شد"
                            },
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Going back to the phone step clears the code and error but keeps `retryAt`
                    // and `cooldowns`, so the limit for that number still applies.
                    TextButton(
                        onClick = {
                            auth.codeStep = false
                            auth.code = ""
                            auth.error = ""
                        },
                        enabled = !auth.busy
                    ) {
                        Text("تغییر شماره")
                    }
                }
            }
            androidx.compose.animation.AnimatedVisibility(auth.error.isNotBlank()) {
                Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFFFEDE6)) {
                    Text(
                        auth.error,
                        color = Color(0xFFE85D45),
                        modifier = Modifier.padding(11.dp),
                        lineHeight = 19.sp
                    )
                }
            }
            // The label's priority is: busy first, then the code step, then the phone-step
            // cooldown, then the default.
            val cooldownText = when {
                auth.busy -> "کمی صبر کن…"
                auth.codeStep -> "تأیید و ورود"
                resendLimitSeconds > 0 -> "ارسال کد در ${resendLimitSeconds.fa()} ثانیه"
                else -> "دریافت کد ورود"
            }
            // In the code step, a full-length unexpired code is required. In the phone step, a
            // valid number with no running cooldown is required.
            Primary(
                cooldownText,
                Icons.AutoMirrored.Rounded.ArrowForward,
                !auth.busy && if (auth.codeStep) auth.code.length == auth.codeLength && codeSeconds > 0
                else iranMobile(auth.phone) != null && resendLimitSeconds == 0
            ) { if (auth.codeStep) onVerify() else onRequest() }
            if (auth.codeStep) {
                Text(
                    "در گوشی‌های سازگار با دریافت پیامک، کد تکمیل و ورود انجام می‌شود؛ در صورت درخواست گوشی، اشتراک همان پیامک را تأیید کن.",
                    color = muted,
                    fontSize = 11.sp,
                )
                // Resend waits on `retryAt` from the last send. `requestCode` still checks the
                // per-number cooldown on its own.
                TextButton(
                    onClick = onRequest,
                    Modifier.fillMaxWidth(),
                    enabled = !auth.busy && resendSeconds == 0
                ) {
                    Text(
                        if (resendSeconds > 0) {
                            "ارسال دوباره در ${resendSeconds.fa()} ثانیه"
                        } else {
                            "کد نرسید؟ ارسال دوباره"
                        }
                    )
                }
            }
            PrivacyAccess()
            Text("ورود امن با کد یک‌بارمصرف", color = muted, fontSize = 10.sp)
        }
    }
}

/**
 * Clears any error left from an earlier attempt when the dialog reopens.
 */
fun CarViewModel.showLogin() { auth.visible = true; auth.error = "" }
fun CarViewModel.requestCode(
    beforeSend: suspend (Boolean, Long) -> Unit = { _, _ -> }
) {
    // Ignores the call while another request or verification is in flight.
    if (auth.busy) return
    // An invalid number only sets the message and returns, with no network call.
    val mobile = iranMobile(auth.phone) ?: return run {
        auth.error = "شمارهٔ معتبر ایران را وارد کنید؛ مانند ۰۹۱۲۳۴۵۶۷۸۹"
    }
    val currentTime = SystemClock.elapsedRealtime()
    val localLimit = auth.cooldowns[mobile] ?: 0L
    // A cooldown still running is copied into `retryAt`, so the resend countdown matches it, and
    // no request is sent.
    if (remainingSeconds(localLimit, currentTime) > 0) {
        auth.retryAt = localLimit
        auth.error = "برای ارسال دوباره تا پایان شمارش صبر کنید"
        return
    }
    auth.busy = true
    auth.error = ""
    // Each send gets a new session number, which is handed to `beforeSend`.
    val session = ++auth.smsSession
    // Resetting `autoAttempted` lets a code equal to an earlier failed one be auto-submitted again
    // after a fresh send.
    auth.pendingSms = ""
    auth.autoAttempted = ""
    viewModelScope.launch {
        try {
            // A failed options call is tolerated. Null options give a length of 6 and no SMS
            // retriever.
            val options = runCatching { repo.api.call("/v1/auth/options") }.getOrNull()
            // Only 4 is accepted as requested; any other value, including a missing one, becomes
            // 6.
            val codeLength = if (options?.optInt("code_length") == 4) 4 else 6
            // Awaited before the request is sent, so the capture action finishes first.
            beforeSend(options?.optBoolean("sms_retriever", false) == true, session)
            val response = repo.api.call(
                "/v1/auth/request",
                "POST",
                JSONObject().put("phone", mobile).put("code_length", codeLength)
            )
            val sentTime = SystemClock.elapsedRealtime()
            // The server's returned length replaces the requested one, again limited to 4 or 6.
            val returnedCodeLength = response.optInt("code_length", 6)
            auth.sentPhone = mobile
            auth.phone = mobile
            auth.codeStep = true
            auth.code = ""
            auth.codeLength = if (returnedCodeLength == 4) 4 else 6
            // `retry_after` defaults to 60 and is clamped to 0–3600 seconds, then converted to
            // milliseconds. For example, 90 at `sentTime` 10_000 gives `retryAt` 100_000.
            auth.retryAt = sentTime + response.optInt("retry_after", 60)
                .coerceIn(0, 3_600) * 1_000L
            auth.cooldowns[mobile] = auth.retryAt
            // `expires_in` defaults to 180 and is clamped to 0–600. A value of 0 makes the code
            // expire at once.
            auth.lifetimeSeconds = response.optInt("expires_in", 180).coerceIn(0, 600)
            auth.expiresAt = sentTime + auth.lifetimeSeconds * 1_000L
        } catch (error: Exception) {
            // On a 429 response, the wait (60 if unspecified, clamped to 1–3600 seconds) is stored
            // for this number, so the phone step shows a countdown. Other errors leave cooldowns
            // untouched.
            if (error is ApiError && error.status == 429) {
                val sentTime = SystemClock.elapsedRealtime()
                auth.retryAt = sentTime + (error.retryAfterSeconds ?: 60)
                    .coerceIn(1, 3_600) * 1_000L
                auth.cooldowns[mobile] = auth.retryAt
            }
            // An `ApiError` with a null message gives an empty error, which the sheet's blank
            // check keeps hidden.
            auth.error = if (error is ApiError) error.message ?: "" else "ارسال کد انجام نشد؛ اتصال اینترنت را بررسی کنید"
        } finally { auth.busy = false }
    }
}

fun CarViewModel.verifyCode() {
    // Incomplete codes and calls made while busy are ignored with no message.
    if (auth.busy || auth.code.length != auth.codeLength) return
    // Uses the same `elapsedRealtime` clock as `expiresAt`, so changes to the wall clock do not
    // affect expiry.
    if (remainingSeconds(auth.expiresAt, SystemClock.elapsedRealtime()) == 0) {
        auth.error = "کد منقضی شده؛ کد تازه دریافت کنید"
        return
    }
    auth.busy = true
    auth.error = ""
    viewModelScope.launch {
        try {
            // Logs in with `sentPhone`, the number the code was sent to, not the editable phone
            // field.
            repo.login(auth.sentPhone, auth.code)
            // On success, the dialog hides and resets to the phone step, so the next opening
            // starts fresh.
            auth.visible = false
            auth.code = ""
            auth.codeStep = false
            status = "وارد حساب شدید؛ سوابق مهمان منتقل شدند"
            syncQuiet()
        } catch (error: Exception) {
            // On failure, the code step and the typed code stay. Auto-submit will not resend the
            // same code until it is edited.
            auth.error = if (error is ApiError) error.message ?: "" else "ورود کامل نشد؛ اتصال اینترنت را بررسی کنید"
        } finally { auth.busy = false }
    }
}
