package ir.ellaro.car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

const val COMPANION_PREFS = "motyar-companion"

private val careProblems = listOf(
    "ماشین روشن نمی‌شود",
    "صدای غیرعادی دارم",
    "ماشین جوش آورده",
    "لرزش یا افت توان دارم",
)
private val careGuides = listOf(
    CareGuide("oil", "فشار روغن", "توقف در محل امن", "اگر چراغ فشار روغن هنگام کارکرد موتور روشن مانده، در محل امن توقف و موتور را خاموش کن. ادامهٔ حرکت می‌تواند آسیب جدی ایجاد کند؛ برای بررسی از متخصص کمک بگیر.", "چراغ روغن وقتی موتور روشن است باقی می‌ماند یا فقط قبل از استارت دیده می‌شود؟", true),
    CareGuide("heat", "دمای موتور", "توقف و خنک‌شدن", "در صورت هشدار دمای بالا، در محل امن توقف کن. درِ مخزن یا رادیاتور داغ را باز نکن؛ خطر سوختگی وجود دارد. ادامهٔ مسیر را بدون بررسی تخصصی توصیه نمی‌کنیم.", "آمپر بالا رفته، بخار دیده‌ای یا پیام هشدار دما آمده؟", true),
    CareGuide("brake", "هشدار ترمز", "بررسی فوری", "چراغ ممکن است به ترمز پارک مربوط باشد، اما ماندن هشدار یا تغییر عملکرد ترمز نیاز به بررسی فوری دارد. در صورت افت ترمز، ادامه نده و کمک تخصصی بگیر.", "ترمز پارک فعال است؟ پدال ترمز یا قدرت ترمز تغییر کرده؟", true),
    CareGuide("engine", "چراغ موتور", "ثابت یا چشمک‌زن؟", "چراغ موتور علت‌های مختلف دارد. چشمک‌زدن، لرزش شدید یا افت توان نیازمند بررسی فوری است؛ فشار به موتور نیاور. چراغ ثابت هم نیاز به بررسی دارد و تشخیص از روی چراغ به‌تنهایی ممکن نیست.", "چراغ ثابت است یا چشمک می‌زند؟ لرزش، صدا یا افت توان داری؟", false),
    CareGuide("battery", "سیستم شارژ", "بررسی تخصصی", "روشن‌ماندن چراغ باتری هنگام کارکرد موتور می‌تواند به سیستم شارژ مربوط باشد؛ الزاماً باتری خراب نیست. محل امن را در اولویت بگذار و برای بررسی کمک بگیر.", "چراغ هنگام روشن بودن موتور هم روشن است؟ استارت یا برق خودرو تغییر کرده؟", false),
    CareGuide("tyre", "فشار باد لاستیک", "توقف امن و بررسی", "در محل امن لاستیک‌ها را از نظر پنچری یا آسیب بررسی کن. فشار مناسب را از برچسب خودرو یا دفترچه و در شرایط توصیه‌شدهٔ سازنده بگیر؛ عدد یکسان برای همهٔ خودروها درست نیست.", "چراغ ثابت است یا چشمک‌زن؟ فرمان کشیده می‌شود یا لاستیک کم‌باد دیده می‌شود؟", false),
    CareGuide("abs", "سیستم ABS", "بررسی ترمز", "هشدار ABS می‌تواند به عملکرد سامانهٔ ضدقفل مربوط باشد. اگر همراه هشدار ترمز یا تغییر عملکرد ترمز است، ادامه نده و کمک بگیر؛ تشخیص دقیق نیازمند بررسی است.", "فقط ABS روشن است یا چراغ ترمز هم روشن شده؟", false),
)

/**
 * A null car gets the introduction prompt, and a car with a blank title falls back to a generic
 * word instead of an empty name.
 */
fun companionGreeting(car: Record?): String = if (car == null) {
    "سلام، من همراه خودروی توام. می‌خوای ماشینتو معرفی کنی یا امکانات رو ببینی؟"
} else {
    "سلام، برای ${car.text("title").ifBlank { "ماشینت" }} چه کمکی ازم برمیاد؟"
}

// Remembers one speaker per composition and ties it to the current lifecycle owner.
@Composable
fun rememberPersianSpeaker(): PersianSpeaker {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Created once on first composition and reused across recompositions, holding the context that
    // was current at that moment.
    val speaker = remember { PersianSpeaker(context) }
    // Keyed on owner and speaker, so when either changes the observer moves from the old lifecycle
    // to the new one, and removing it on dispose leaves no observer behind on the old owner.
    DisposableEffect(owner, speaker) {
        // Only ON_STOP stops speech, so talking ends when the screen leaves the foreground and
        // other lifecycle events let it continue.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) speaker.stop()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return speaker
}
