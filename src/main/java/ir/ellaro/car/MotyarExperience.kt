/*
 * Decides whether a short animated intro appears before CarRoot, plays it with an optional starter
 * sound, and draws the vector car scene that the intro and the live garage views share.
 * MotyarEntry reads the "intro" preference and computes showIntro, then drives model.intro with
 * it. It keeps rendering MotyarIntro until the model's phase is DONE. MotyarIntro animates a 0..1
 * progress value over MOTYAR_INTRO_MS and feeds it to MotyarIntroFrame. It ends the intro when the
 * animation completes, on skip, or when the screen pauses or stops. MotyarExperienceSettings
 * writes the "intro" and "startup_sound" keys in the same preferences file.
 */
package ir.ellaro.car

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * MotyarEntry reads from this preferences file and MotyarExperienceSettings writes to it, so both
 * must use this name and the same key strings.
 */
const val MOTYAR_PREFS = "motyar-experience"
/**
 * The intro progress runs linearly from 0 to 1 over this many milliseconds, so a progress
 * threshold maps to time by multiplying: 0.48 of the progress is about 912 ms, and 0.68 is about
 * 1292 ms.
 */
internal const val MOTYAR_INTRO_MS = 1_900


/**
 * The intro appears only if all four conditions allow it: the user setting is on, system
 * animations are enabled, the screen is not restored, and it is not opening straight to music. Any
 * one of them failing skips it.
 */
fun shouldShowMotyarIntro(
    enabled: Boolean, animations: Boolean, restored: Boolean, openMusic: Boolean,
) = enabled && animations && !restored && !openMusic

/**
 * The starter may start at most once, and only after the sound has loaded while the intro is
 * active and resumed. It must also start before 48% progress, so a start that slips past that
 * point, for example at progress 0.53 after a one-second stall, is dropped rather than played over
 * the ending.
 */
fun mayStartStarter(
    active: Boolean, ready: Boolean, played: Boolean, progress: Float, resumed: Boolean,
) = active && ready && !played && progress < 0.48f && resumed

/**
 * Callers freeze the ambient phase at 0 whenever this is false, which happens either when the
 * screen is not resumed or when system animations are off.
 */
fun garageMotionEnabled(resumed: Boolean, animations: Boolean) =
    resumed && animations

/**
 * The result is true only when all six conditions hold. Any one of these blocks the sound:
 * disabled, silent or interrupting mode, music already playing, inaudible volume, or not resumed.
 */
fun allowStartupSound(
    enabled: Boolean,
    normalRinger: Boolean,
    noInterruption: Boolean,
    musicActive: Boolean,
    volumeAudible: Boolean,
    resumed: Boolean,
) = enabled && normalRinger && noInterruption && !musicActive && volumeAudible && resumed

@Composable
fun MotyarEntry(
    model: CarViewModel = viewModel(),
    restored: Boolean = false,
    openMusic: Boolean = false,
) {
    val context = LocalContext.current
    // Read once and remembered, so a toggle made in settings while this composable stays in
    // composition is not picked up until it is composed afresh.
    val enabled = remember {
        context.getSharedPreferences(MOTYAR_PREFS, Context.MODE_PRIVATE)
            .getBoolean("intro", true)
    }
    // Recomputed only when restored or openMusic change. The enabled value and the animator flag
    // are read at that moment.
    val showIntro = remember(restored, openMusic) {
        shouldShowMotyarIntro(
            enabled, ValueAnimator.areAnimatorsEnabled(), restored, openMusic,
        )
    }
    // Runs on the first composition and whenever showIntro changes. When no intro is shown, finish
    // is called right after begin. In both cases music connects after the intro state has been
    // set.
    LaunchedEffect(showIntro) {
        model.intro.begin(showIntro)
        if (!showIntro) model.intro.finish()
        model.music.connect()
    }
    // While no intro is shown, or once the model reports DONE, the main UI is composed in place of
    // the intro.
    if (!showIntro || model.intro.phase == IntroPhase.DONE) {
        CarRoot(model, openMusic)
        return
    }

    // Keeps the rows flow collected while the intro is shown.
    model.rows.collectAsStateWithLifecycle()
    // The intro counts as active only in the PLAYING phase. Music activity is passed as a lambda,
    // so it is read at the moment the sound plays rather than now.
    MotyarIntro(
        model.intro.phase == IntroPhase.PLAYING,
        { model.music.playing || model.music.buffering },
        model.intro::finish,
    )
}

@Composable
fun MotyarIntro(
    active: Boolean,
    musicActive: () -> Boolean,
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Drives both the frame drawing and the 48% gate on the starter sound.
    val progress = remember { Animatable(0f) }
    val soundReady = remember { mutableStateOf(false) }
    val onFinishState = rememberUpdatedState(onFinish)
    val musicActiveState = rememberUpdatedState(musicActive)
    // The time of the first composition; the grace delay before the sound is measured from this
    // point.
    val introStartedAt = remember { SystemClock.elapsedRealtime() }
    val starterPlayed = remember { mutableStateOf(false) }
    // If constructing the sound throws, this is null and the intro runs silently, since every
    // later use goes through a null check.
    val sound = remember { runCatching { StarterSound(context) }.getOrNull() }
    // Loads the sound, watches the lifecycle and switches the bar icons to light ones for the dark
    // background. The effect restarts if the lifecycle owner or sound instance changes.
    DisposableEffect(lifecycleOwner, sound) {
        sound?.load { soundReady.value = true }
        // Pausing or stopping the screen cuts the sound and ends the intro at once, so it does not
        // sit half-played in the background.
        val foreground = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                sound?.stop()
                onFinishState.value()
            }
        }
        lifecycleOwner.lifecycle.addObserver(foreground)
        (context as? Activity)?.let { activity ->
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
        onDispose {
            // The screens after the intro are light, so their bar icons turn dark again.
            (context as? Activity)?.let { activity ->
                WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            }
            // Removing the observer and releasing the sound are handed to MotyarIntroDisposable
            // once the bars have been restored.
            MotyarIntroDisposable(lifecycleOwner, foreground, sound).dispose()
        }
    }
    // animateTo suspends until progress reaches 1, and only then is the latest onFinish called. If
    // active turns false midway, the coroutine is cancelled, onFinish is not called from here, and
    // progress keeps its partial value.
    LaunchedEffect(active) {
        if (active) {
            progress.animateTo(1f, animationSpec = tween(MOTYAR_INTRO_MS, easing = LinearEasing))
            onFinishState.value()
        }
    }
    // Keyed on soundReady as well, so the attempt runs again as soon as loading completes.
    LaunchedEffect(active, soundReady.value) {
        if (!active || !soundReady.value || starterPlayed.value) return@LaunchedEffect

        // Give a cold lifecycle a brief chance to reach RESUMED before failing closed.
        delay((360L - (SystemClock.elapsedRealtime() - introStartedAt)).coerceAtLeast(0L))
        // Every condition is checked again after the delay, using the current progress and
        // lifecycle state. If the check fails, it is not retried unless active or soundReady
        // change.
        if (mayStartStarter(
                active, soundReady.value, starterPlayed.value, progress.value,
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            )
        ) {
            // Set before playing, so a later run of this effect cannot start the sound a second
            // time.
            starterPlayed.value = true
            sound?.play(musicActiveState.value())
        }
    }
    // The skip button calls onFinish directly, the same path the animation takes when it
    // completes.
    MotyarIntroFrame(progress.value, onFinish)
}

@Composable
fun MotyarIntroFrame(progress: Float, onSkip: () -> Unit) {
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0C121C), RoadInk))).safeDrawingPadding(),
    ) {
        // Below 500 dp of height, the branding and the car sit side by side in a row. Otherwise
        // they stack in a column with a changing caption.
        val compact = maxHeight < 500.dp
        if (compact) {
            Row(
                Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MotyarMark(Modifier.size(44.dp))
                    Text("موتیار", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "همراه هوشمند ماشینت",
                        color = Color(0xFFBDC9DB),
                        fontSize = 12.sp,
                    )
                }
                MotyarGarageStage(
                    Modifier.weight(1.2f).height(180.dp),
                    progress,
                    isDriving = true,
                )
            }
        } else {
            Column(
                Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                MotyarMark(Modifier.size(56.dp))
                Text("موتیار", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Bold)
                Text(
                    "همراه هوشمند ماشینت",
                    color = Color(0xFFBDC9DB),
                    fontSize = 13.sp,
                )
                MotyarGarageStage(
                    Modifier.fillMaxWidth().aspectRatio(1.55f),
                    progress,
                    isDriving = true,
                )
                // The caption switches at 68% progress, which is about 1292 ms into the intro and
                // just before the car ends its travel at 69%.
                Text(
                    text = if (progress < 0.68f) "هر مسیر، یک شروع تازه."
                    else "بریم برای مسیر بعدی.",
                    color = Color(0xFFCBD5E5),
                    fontSize = 12.sp,
                )
            }
        }
        // The skip button is drawn at the bottom of both layouts.
        TextButton(onSkip, Modifier.align(Alignment.BottomCenter).padding(20.dp)) {
            Text("رد کردن")
        }
    }
}

@Composable
fun MotyarMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.ic_car),
        contentDescription = "نشان موتیار",
        modifier = modifier,
    )
}

/**
 * Shows the car parked, with a looping ambient phase that repeats every 6.2 seconds.
 */
@Composable
fun MotyarLiveGarageStage(modifier: Modifier = Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting the state flow recomposes on lifecycle changes, so motion stops when the screen
    // leaves RESUMED and starts again on its return.
    val resumed by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val motionEnabled = garageMotionEnabled(
        resumed.isAtLeast(Lifecycle.State.RESUMED), ValueAnimator.areAnimatorsEnabled(),
    )
    // With motion off, ambient stays at 0, which places the ring at its base angle and leaves the
    // bounce at zero.
    val spin = if (motionEnabled) {
        val transition = rememberInfiniteTransition(label = "garage-live")
        val value by transition.animateFloat(
            0f, 1f, infiniteRepeatable(tween(6_200, easing = LinearEasing)), label = "garage-glow",
        )
        value
    } else 0f
    // With isDriving false, animationProgress is ignored and only ambient moves the scene.
    MotyarGarageStage(modifier, animationProgress = 0f, isDriving = false, ambient = spin)
}

@Composable
fun MotyarGarageAmbient(modifier: Modifier = Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val resumed by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val motionEnabled = garageMotionEnabled(
        resumed.isAtLeast(Lifecycle.State.RESUMED), ValueAnimator.areAnimatorsEnabled(),
    )
    val spin = if (motionEnabled) {
        val transition = rememberInfiniteTransition(label = "garage-photo-glow")
        val value by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(6_200, easing = LinearEasing)), label = "garage-light")
        value
    } else 0f
    Canvas(modifier) {
        // The 65° arc starts at 360 × spin, so it makes one full turn per 6.2-second cycle. The
        // stroke width of 1.2 dp is converted to pixels.
        drawArc(Color(0xFFFF8C61).copy(alpha = .25f), 360f * spin, 65f, false, Offset(size.width * .08f, size.height * .35f), Size(size.width * .5f, size.height * .5f), style = Stroke(1.2f.dp.toPx(), cap = StrokeCap.Round))
    }
}

@Composable
fun MotyarGarageStage(
    modifier: Modifier = Modifier,
    animationProgress: Float = 1f,
    isDriving: Boolean = false,
    ambient: Float = 0f,
) {
    Canvas(
        modifier = modifier.semantics {
            contentDescription = "گاراژ نورانی موتیار؛ تصویرسازی نمایشی خودرو"
        },
    ) {
        // All shapes are authored in a 1000×600 space and scaled on each axis separately, so the
        // drawing stretches to whatever aspect the modifier gives it.
        val sx = size.width / 1000f
        val sy = size.height / 600f
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            val gridColor = Color(0xFF5E7BA9)
            // Nine lines fan out from the point (500, 225) to the bottom edge at x = -300, -100, …
            // 1300.
            repeat(9) { i ->
                drawLine(gridColor.copy(alpha = .12f), Offset(500f, 225f), Offset(-300f + i * 200f, 600f), 2f)
            }
            // Five horizontal lines are drawn at y = 350, 402, 454, 506 and 558.
            repeat(5) { i ->
                val y = 350f + i * 52f
                drawLine(gridColor.copy(alpha = .10f), Offset(0f, y), Offset(1000f, y), 1.5f)
            }

            drawOval(Color(0xFF31415B).copy(alpha = .18f), Offset(95f, 407f), Size(820f, 135f))
            drawOval(Color(0xFF7498CD).copy(alpha = .30f), Offset(95f, 407f), Size(820f, 135f), style = Stroke(2f))
            // The 160° highlight on the floor ring starts at 5° and turns one full circle per
            // ambient cycle.
            val ringStart = 5f + 360f * ambient
            drawArc(Color(0xFFFF885A).copy(alpha = .70f), ringStart, 160f, false, Offset(95f, 407f), Size(820f, 135f), style = Stroke(4f, cap = StrokeCap.Round))

            // Travel reaches 1 at 69% progress. For example, progress 0.345 gives a travel of 0.5.
            val travel = if (isDriving) {
                (animationProgress / .69f).coerceIn(0f, 1f)
            } else 1f
            // This is a cubic ease-out, so the car slows as it arrives: a travel of 0.5 gives
            // driveEase = 1 − 0.125 = 0.875.
            val driveEase = 1f - (1f - travel).pow(3)
            // While driving, the headlight fades in between 14% and 36% progress, so progress 0.25
            // gives 0.5. While parked, it pulses between 0.5 and 0.8.
            val headlight = if (isDriving) {
                ((animationProgress - .14f) / .22f).coerceIn(0f, 1f)
            } else {
                0.65f + (sin((ambient * 2f * kotlin.math.PI)).toFloat() * .15f)
            }
            // While driving, the wheels turn 760° over the whole entry. While parked, they sway
            // between 2° and 22°.
            val wheelRoll = if (isDriving) {
                driveEase * 760f
            } else {
                12f + 10f * sin((ambient * 2f * kotlin.math.PI)).toFloat()
            }
            // The parked car rocks horizontally by up to ±8 units.
            val bounce = if (isDriving) 0f else 8f * sin((ambient * 2f * kotlin.math.PI)).toFloat()

            // At driveEase 0 the car is shifted 1080 units left, so even the beam tip at x = 1030
            // sits at −50, fully off the left edge. It slides to 0 as driveEase reaches 1.
            withTransform({ translate((if (isDriving) (1f - driveEase) * -1_080f else bounce), 0f) }) {
                val body = Path().apply {
                    moveTo(143f, 365f); quadraticBezierTo(157f, 320f, 239f, 292f)
                    lineTo(335f, 205f); quadraticBezierTo(356f, 184f, 415f, 184f)
                    lineTo(593f, 198f); quadraticBezierTo(651f, 207f, 713f, 278f)
                    lineTo(805f, 305f); quadraticBezierTo(856f, 321f, 869f, 366f)
                    lineTo(855f, 409f); lineTo(183f, 409f); quadraticBezierTo(138f, 403f, 143f, 365f); close()
                }
                drawPath(body, Color(0xFF172231))
                // A wide, faint stroke is drawn under the thin outline so the body edge appears to
                // glow.
                drawPath(body, Color(0xFF91BBF0).copy(alpha = .10f), style = Stroke(15f))
                drawPath(body, Color(0xFFBCD1EF).copy(alpha = .87f), style = Stroke(2.6f, join = StrokeJoin.Round))
                val cabin = Path().apply { moveTo(297f, 287f); lineTo(369f, 214f); lineTo(587f, 226f); lineTo(661f, 288f); close() }
                drawPath(cabin, Brush.linearGradient(listOf(Color(0xFF30405A), Color(0xFF101C2B)), Offset(350f, 215f), Offset(570f, 300f)))
                drawPath(cabin, Color(0xFF9AB7DD).copy(alpha = .65f), style = Stroke(2f))
                drawLine(Color(0xFF7898C1), Offset(478f, 220f), Offset(482f, 398f), 2f)
                drawLine(Color(0xFF637FAD), Offset(231f, 310f), Offset(818f, 324f), 2f)
                drawLine(Color(0xFF637FAD), Offset(187f, 379f), Offset(815f, 384f), 2f)
                drawLine(Color(0xFFBED4EF), Offset(425f, 315f), Offset(455f, 316f), 4f, StrokeCap.Round)
                drawLine(Color(0xFFBED4EF), Offset(620f, 315f), Offset(648f, 316f), 4f, StrokeCap.Round)

                // There are two wheels, centred at x = 275 and x = 735 on the axle line y = 405.
                listOf(275f, 735f).forEach { cx ->
                    val center = Offset(cx, 405f)
                    drawCircle(Color(0xFF0B1019), 54f, center)
                    drawCircle(Color(0xFF8AA7D0), 48f, center, style = Stroke(3f))
                    drawCircle(Color(0xFF405677), 34f, center, style = Stroke(2f))
                    withTransform({ rotate(wheelRoll, center) }) {
                        // Six spokes sit 60° apart and run from radius 10 to radius 33, rotated
                        // together by wheelRoll about the wheel centre.
                        repeat(6) { i ->
                            val a = i * Math.PI / 3
                            drawLine(
                                Color(0xFFAFC5E3),
                                Offset(cx + cos(a).toFloat() * 10f, 405f + sin(a).toFloat() * 10f),
                                Offset(cx + cos(a).toFloat() * 33f, 405f + sin(a).toFloat() * 33f),
                                3f, StrokeCap.Round,
                            )
                        }
                    }
                    drawCircle(Color(0xFFFF8C61), 5f, center)
                }

                // The lamp's opacity follows headlight, and the beam's gradient starts at 0.19 ×
                // headlight and fades to transparent by x = 1030.
                val light = Path().apply { moveTo(811f, 327f); lineTo(854f, 342f); lineTo(850f, 353f); lineTo(813f, 341f); close() }
                drawPath(light, Color(0xFFFFF2D9).copy(alpha = headlight))
                val beam = Path().apply { moveTo(852f, 342f); lineTo(1030f, 321f); lineTo(1030f, 420f); lineTo(852f, 354f); close() }
                drawPath(beam, Brush.horizontalGradient(listOf(Color(0xFFFFBE83).copy(alpha = .19f * headlight), Color.Transparent), startX = 850f, endX = 1030f))
                drawLine(Color(0xFFFF875E), Offset(148f, 345f), Offset(177f, 337f), 5f, StrokeCap.Round)
            }
        }
    }
}

@Composable
fun MotyarExperienceSettings() {
    val context = LocalContext.current
    val preferences = remember {
        context.getSharedPreferences(MOTYAR_PREFS, Context.MODE_PRIVATE)
    }
    // Both switches start from the stored values, and each toggle writes its value back
    // immediately with apply().
    var intro by remember { mutableStateOf(preferences.getBoolean("intro", true)) }
    var sound by remember { mutableStateOf(preferences.getBoolean("startup_sound", true)) }
    var loaded by remember { mutableStateOf(false) }
    // Holds the string returned by the test playback, or the fallback message when there is no
    // player. While it is blank, no line is shown.
    var diagnostic by remember { mutableStateOf("") }
    val player = remember {
        runCatching { StarterSound(context) }.getOrNull()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lambda's last expression is the DisposableEffectResult, so
    // MotyarExperienceSettingsDisposable handles cleanup. Pausing stops any test playback that is
    // still running.
    DisposableEffect(player, lifecycleOwner) {
        player?.load { loaded = true }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) player?.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MotyarExperienceSettingsDisposable(lifecycleOwner, observer, player)
    }

    Panel { Heading("ورودی موتیار")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("نمایش ورودی متحرک"); Small("فقط در شروع تازه؛ قابل ردکردن") }
            Switch(
                checked = intro,
                onCheckedChange = {
                    intro = it
                    preferences.edit().putBoolean("intro", it).apply()
                },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("صدای استارت"); Small("کوتاه و آرام؛ همراه ورودی") }
            // This switch is disabled while the intro is off, and its stored value is kept
            // unchanged in that state.
            Switch(
                checked = sound,
                enabled = intro,
                onCheckedChange = {
                    sound = it
                    preferences.edit().putBoolean("startup_sound", it).apply()
                },
            )
        }
        // The button needs the sound loaded and the switch on. It plays with music treated as
        // inactive and shows whatever string play returns.
        OutlinedButton(
            enabled = loaded && sound,
            onClick = { diagnostic = player?.play(false) ?: "پخش\u200cکننده آماده نشد" },
        ) { Text("آزمایش صدا") }
        if (diagnostic.isNotBlank()) Text(diagnostic, color = muted, fontSize = 12.sp)
        Small(
            "در حالت بی\u200cصدا، مزاحم\u200cنشدن یا هنگام پخش موسیقی صدایی پخش نمی\u200cشود. تنظیم کاهش حرکت گوشی هم رعایت می\u200cشود."
        )
    }
}
