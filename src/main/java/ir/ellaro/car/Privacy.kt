package ir.ellaro.car

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun PrivacyAccess() {
    // remember keeps the flag across recompositions only, so the dialog closes after a
    // configuration change such as rotation.
    var shown by remember { mutableStateOf(false) }
    TextButton(onClick = { shown = true }) {
        Text("دسترسی‌ها و حریم شخصی")
    }
    if (shown) {
        // Composed only while the flag is set; the close button, back press and outside tap all
        // clear it the same way.
        AlertDialog(
            onDismissRequest = { shown = false },
            confirmButton = {
                TextButton(onClick = { shown = false }) {
                    Text("بستن")
                }
            },
            title = { Text("حریم شخصی و دسترسی‌ها") },
            text = {
                Text(
                    "این برنامه داده‌های شما را از طریق دستیار هوشمند ارسال نمی‌کند. " +
                        "در حالت پیش‌فرض، داده‌ها فقط به Syncthing شخصی و گوشی‌های جفت‌شده " +
                        "منتقل می‌شوند و هیچ روشن یا آنالیز ابری جداگانه‌ای توسط سازنده انجام نمی‌شود.\n\n" +
                        "دوربین: برای نصب مستقیم خودکار APK به‌روزرسانی‌ها و انتقال امن QR جفت‌سازی.\n" +
                        "نصب برنامه: پس از دانلود verify شده همان نسخه APK نصب می‌شود.\n" +
                        "اعلان: فقط کارت‌های سلامت خودرو و یادآوری نگهداری را نمایش می‌دهد.\n" +
                        "اینترنت: برای همگام‌سازی با گوشی‌های جفت‌شده و دریافت به‌روزرسانی‌های امضاشده که تنظیم‌پذیر است."
                )
            }
        )
    }
}
