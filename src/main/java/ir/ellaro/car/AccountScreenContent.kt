package ir.ellaro.car

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun ColumnScope.AccountScreenContent(
    user: JSONObject,
    rows: List<Record>,
    vm: CarViewModel,
    onMembership: () -> Unit,
    onFamily: () -> Unit,
    onAdd: () -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    onEdit: (Record) -> Unit,
    settingsOpen: MutableState<Boolean>,
    context: Context,
    requestNotifications: () -> Unit,
    prefs: SharedPreferences,
    reminders: MutableState<Boolean>,
    logout: MutableState<Boolean>,
) {
    RoadSection("پروفایل من", "حساب، دسترسی‌ها و تنظیمات تو", RoadScene.ACCOUNT)
    // Only live car records count, and the garage list and empty message below use the same
    // filter, so all three stay in agreement.
    val carCount = rows.count { it.kind == "car" && !it.deleted }
    ProfileHero(user, carCount, { showLogin(vm) }, onMembership)
    // A missing id reads as blank, so a user object without one gets the local-only view.
    if (user.optString("id").isNotBlank()) {
        UsageOverview(user)
        // This button is disabled while a call is in progress; premium users also get a second row
        // that runs the same backup.
        OutlinedButton(onClick = { vm.run { vm.backup() } }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("پشتیبان ابری و دریافت آخرین سوابق", fontWeight = FontWeight.Bold) }
        if(user.optBoolean("premium")) ActionRow("همگام‌سازی ابری", "ذخیره و دریافت آخرین سوابق", Icons.Rounded.CloudSync, Color.White, { vm.run { vm.backup() } })
        ActionRow("خودروی خانوادگی", "دعوت عضو یا واردکردن کد دعوت", Icons.Rounded.Group, Color.White, onFamily)
    } else Small("رادیو و سوابق محلی بدون عضویت قابل استفاده‌اند؛ برای پشتیبان حساب و خدمات آنلاین وارد شو.")
    ActionRow("پشتیبانی و تیکت", "پرسش، مشکل پرداخت و پیگیری پاسخ", Icons.Rounded.SupportAgent, Color.White, { vm.route.value = "support" })
    ActionRow("اشتراک پلاس", "قیمت واقعی، مزایا و سهمیه‌های بسته", Icons.Rounded.WorkspacePremium, Color.White, onMembership)

    RoadSection("گاراژ من", scene = RoadScene.GARAGE)
    rows.filter { it.kind == "car" && !it.deleted }.forEach {
        ActionRow(it.text("title"), "مشخصات، عکس و ویرایش", Icons.Rounded.DirectionsCar, Color.White) { onEdit(it) }
    }
    if (rows.none { it.kind == "car" && !it.deleted }) Small("هنوز خودرویی ثبت نکرده‌ای؛ این مرحله اختیاری است.")
    OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp)) {
        Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(8.dp)); Text("ثبت خودرو جدید", fontWeight = FontWeight.Bold)
    }

    // Each tap flips the panel, so a second tap closes it.
    ActionRow("تنظیمات و پشتیبان", "اعلان‌ها، فایل پشتیبان و حریم خصوصی", Icons.Rounded.Settings, Color.White) { settingsOpen.value = !settingsOpen.value }
    if (settingsOpen.value) {
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("یادآوری سوابق", color = Color.White, fontWeight = FontWeight.Bold); Small("هر چهارشنبه یک یادآوری کوتاه برای ثبت سوابق.") }
                // Turning the switch on only asks for permission and leaves the saved state alone.
                // Turning it off clears the preference and stops the worker right away.
                Switch(reminders.value, { enabled ->
                    if (enabled) requestNotifications()
                    else { reminders.value = false; prefs.edit().putBoolean("weekly_reminders", false).apply(); ServiceGuardWorker.disable(context); status("یادآوری چهارشنبه غیرفعال شد.") }
                })
            }
            Small("مجوز اعلان فقط با اجازه صریح تو درخواست می‌شود؛ اگر سیستم رد کرد از همین‌جا دوباره امتحان کن.")
        }
        MotyarExperienceSettings()
        TourReplayAction { vm.tourRequested.value = true }
        EngagementSettings(vm)
        // Every record with a non-blank conflict gets its own panel, whether or not it is deleted.
        rows.filter { it.conflict.isNotBlank() }.forEach { r ->
            Panel(border = amber) {
                Text("نسخهٔ محلی و ابری هر دو «${r.text("title")}» برای همین سابقه دارند. جدول زیر انتخاب شفاف را نشان می‌دهد.")
                Small("ترکیب خودکار عکس یا حذف یک طرف موقع همگام‌سازی غیرفعال است چون ممکن است فایل یا فیلد معتبر را از بین ببرد.")
                // Without a resolvedRecord the explanation still shows, but there is no comparison
                // and no choice buttons.
                val local = r.jsonData().optJSONObject("resolvedRecord") ?: return@Panel
                // A missing version reads as 0 and is passed unchanged to both choices.
                val version = r.jsonData().optInt("version")
                RecordUi.differences(local, r.jsonData()).split("\n").forEach { Small(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // true keeps the local copy and false takes the cloud copy; both are disabled
                    // while a call is in progress.
                    FilledTonalButton(onClick = { vm.run { vm.resolveConflict(r, true, version) } }, enabled = !vm.busy, modifier = Modifier.weight(1f)) { Text("نگه دار محلی") }
                    Button(onClick = { vm.run { vm.resolveConflict(r, false, version) } }, enabled = !vm.busy, modifier = Modifier.weight(1f)) { Text("استفاده از ابری") }
                }
            }
        }
        ActionRow("پشتیبان دستی", "خروجی JSON از سوابق همین حساب", Icons.Rounded.Download, ice, onExport)
        TextButton(onClick = onImport) { Text("ورود پشتیبان دستی", color = ice, fontWeight = FontWeight.Bold) }
    }
    // This only sets the flag; signing out happens wherever the flag is handled.
    if (user.optString("id").isNotBlank()) TextButton(onClick = { logout.value = true }) { Text("خروج از حساب", color = Color.Red, fontWeight = FontWeight.Bold) }
    Small("نسخهٔ 1.0.0 • ${storeTitle()}")
    PrivacyAccess()
}
