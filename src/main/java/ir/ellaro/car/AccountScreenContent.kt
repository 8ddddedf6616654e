/*
 * Draws the account tab into the caller's Column, from top to bottom: the profile header, the
 * account actions, the garage list of car records, a collapsible settings area, and a version
 * line. The account actions appear only when the user JSON has a non-blank "id". Navigation,
 * dialogs and file import/export go out through the caller's callbacks and MutableState holders.
 * Server work is launched as CarViewModel actions through vm.run, and those buttons are disabled
 * while vm.busy is true. Whether settings are open is kept in settingsOpen, so the caller owns
 * that state across recompositions.
 */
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
import androidx.compose.material.icons.rounded.Phone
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
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * As an extension on ColumnScope, every section is emitted straight into the caller's Column, so
 * this function adds no layout of its own.
 */
@Composable
internal fun ColumnScope.AccountScreenContent(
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
    val carCount = rows.count { it.kind == "car" && !it.deleted }
    ProfileHero(user, carCount, { vm.showLogin() }, onMembership)
    // optString gives an empty string for a missing "id", so a user without one is treated as a
    // guest.
    if (user.optString("id").isNotBlank()) {
        UsageOverview(user)
        TextButton(onClick = { vm.run { RefreshAccountAction(vm)() } }, enabled = !vm.busy) { Text("به‌روزرسانی وضعیت حساب") }
        OutlinedButton(onClick = { vm.run { SyncAccountAction(vm)() } }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("پشتیبان ابری و دریافت آخرین سوابق", fontWeight = FontWeight.Bold) }
        // Premium users get a second way to start the same SyncAccountAction as the outlined
        // button above.
        if(user.optBoolean("premium")) ActionRow("همگام‌سازی ابری", "ذخیره و دریافت آخرین سوابق", Icons.Rounded.CloudSync, Color.White, { vm.run { SyncAccountAction(vm)() } })
        ActionRow("خودروی خانوادگی", "دعوت عضو یا واردکردن کد دعوت", Icons.Rounded.Group, Color.White, onFamily)
    } else Small("رادیو و سوابق محلی بدون عضویت قابل استفاده‌اند؛ برای پشتیبان حساب و خدمات آنلاین وارد شو.")
    // Support is opened by writing "support" into vm.route rather than through a callback.
    ActionRow("پشتیبانی و تیکت", "پرسش، مشکل پرداخت و پیگیری پاسخ", Icons.Rounded.SupportAgent, Color.White, { vm.route.value = "support" })
    ActionRow("اشتراک پلاس", "قیمت واقعی، مزایا و سهمیه‌های بسته", Icons.Rounded.WorkspacePremium, Color.White, onMembership)

    RoadSection("گاراژ من", scene = RoadScene.GARAGE)
    rows.filter { it.kind == "car" && !it.deleted }.forEach {
        ActionRow(it.text("title"), "مشخصات، عکس و ویرایش", Icons.Rounded.DirectionsCar, Color.White) { onEdit(it) }
    }
    // This hint shows only when the car filter above produced no rows.
    if (rows.none { it.kind == "car" && !it.deleted }) Small("هنوز خودرویی ثبت نکرده‌ای؛ این مرحله اختیاری است.")
    OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp)) {
        Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(8.dp)); Text("ثبت خودرو جدید", fontWeight = FontWeight.Bold)
    }

    // Each tap flips settingsOpen, so a second tap hides the panels again.
    ActionRow("تنظیمات و پشتیبان", "اعلان‌ها، فایل پشتیبان و حریم خصوصی", Icons.Rounded.Settings, Color.White) { settingsOpen.value = !settingsOpen.value }
    if (settingsOpen.value) {
        // The reminder switch writes "enabled" in prefs "reminders", the flag ReminderWorker reads.
        Panel { AccountReminderSettings(context, requestNotifications, prefs, reminders) }
        MotyarExperienceSettings()
        TourReplayAction { vm.tourRequested.value = true }
        EngagementSettings(vm)
        // Each record with a non-blank conflict string gets its own amber panel. A blank string
        // means there is nothing to resolve.
        rows.filter { it.conflict.isNotBlank() }.forEach { r ->
            Panel(border = amber) {
                Text("نسخهٔ محلی و ابری هر دو «${r.text("title")}» برای همین سابقه دارند. جدول زیر انتخاب شفاف را نشان می‌دهد.")
                Small("ترکیب خودکار عکس یا حذف یک طرف موقع همگام‌سازی غیرفعال است چون ممکن است فایل یا فیلد معتبر را از بین ببرد.")
                // Both copies side by side and the two choices, from the server copy kept in conflict.
                with(AccountPanelContent(r, vm)) { Content() }
            }
        }
        // Export and import only call the caller's handlers; no file work happens here.
        ActionRow("پشتیبان دستی", "خروجی JSON از سوابق همین حساب", Icons.Rounded.Download, ice, onExport)
        TextButton(onClick = onImport) { Text("ورود پشتیبان دستی", color = ice, fontWeight = FontWeight.Bold) }
    }
    // The button only sets logout to true and does not sign out by itself.
    if (user.optString("id").isNotBlank()) TextButton(onClick = { logout.value = true }) { Text("خروج از حساب", color = Color.Red, fontWeight = FontWeight.Bold) }
    // The version comes from BuildConfig.VERSION_NAME, which is set at build time.
    Small("نسخهٔ ${BuildConfig.VERSION_NAME} • ${storeTitle()}")
    PrivacyAccess()
}

/** Who is signed in (or that this is a guest), the garage size, and the way to login and Plus. */
@Composable
private fun ProfileHero(user: JSONObject, carCount: Int, onLogin: () -> Unit, onMembership: () -> Unit) = Panel {
    val signedIn = user.optString("id").isNotBlank()
    // A signed-in user with a blank name is shown by phone number instead, and guests get a fixed
    // label.
    Text(if (signedIn) user.optString("name").ifBlank { fa(user.optString("phone")) } else "مهمان", fontWeight = FontWeight.Bold, fontSize = 22.sp)
    Small("${fa(carCount)} خودرو در گاراژ" + if (user.optBoolean("premium")) " • پلاس فعال" else "")
    if (!signedIn) Primary("ورود با شمارهٔ موبایل", Icons.Rounded.Phone, onClick = onLogin)
    // The button's content is the shared FeaturePacksLabel, not a local Text.
    OutlinedButton(onClick = onMembership, modifier = Modifier.fillMaxWidth(), content = FeaturePacksLabel)
}

/** The account's plan and today's assistant quota, as the server last sent them (GET /v1/me). */
@Composable
private fun UsageOverview(user: JSONObject) = Panel {
    Heading("مصرف و سهمیه")
    // optBoolean returns false when "premium" is missing, so such an account shows as the free
    // plan.
    Small(if (user.optBoolean("premium")) "بستهٔ پلاس فعال است" else "نسخهٔ رایگان")
    // A quota the server leaves out is not shown rather than shown as zero.
    if (user.has("ai_remaining")) Small("دستیار هوشمند امروز: ${fa(user.optInt("ai_remaining"))} درخواست باقی مانده" + if (user.has("ai_daily_limit")) " از ${fa(user.optInt("ai_daily_limit"))}" else "")
}
