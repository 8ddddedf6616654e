/*
 * Builds a shareable image card for a car record and a Compose screen that previews it and saves
 * it as a PNG. vehicleCardDetails turns brand, model, year and optional mileage into text lines,
 * and renderVehicleCard paints a fixed 960×1120 bitmap with a title, either the stored photo or a
 * drawn car, those lines and a footer. VehicleCardScreen re-renders the preview when the name or
 * toggles change. It first writes the PNG to a cache file on the IO dispatcher, then opens the
 * system save dialog, whose callback copies that file to the chosen place and deletes it. The
 * pending state carries the cache file name between those two steps.
 */
package ir.ellaro.car

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.util.Base64

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.res.ResourcesCompat

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Yields at most two lines. Blank fields are dropped and repeats removed before joining, so brand
 * "Pride", model "Pride", year "1395" gives "Pride · 1395". If all three are blank, no detail line
 * is added.
 */
fun vehicleCardDetails(car: Record, includeMileage: Boolean): List<String> = buildList {
    listOf(car.text("brand"), car.text("model"), car.text("year"))
        .filter { it.isNotBlank() }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.let { add(it.joinToString(" · ")) }
    // Mileage is shown only when requested, present, finite and not negative; toLong drops any
    // fraction, so 12345.9 becomes 12345.
    if (includeMileage) car.number("mileage")?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { add("${it.toLong().fa()} کیلومتر ثبت‌شده") }
}

/**
 * Every step draws with one shared Paint, so each step sets the shader, colour and style it needs.
 * Later steps inherit whatever an earlier step left on it. The returned bitmap belongs to the
 * caller.
 */
fun renderVehicleCard(context: Context, car: Record, name: String, includeMileage: Boolean, includePhoto: Boolean): Bitmap {
    val width = 960
    val height = 1120
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), intArrayOf(0xFF19202C.toInt(), 0xFF2B3F58.toInt()), null, Shader.TileMode.CLAMP)
    }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    // The shader must be cleared here, or the solid-colour shapes that follow would still be
    // painted with the background gradient.
    paint.shader = null
    paint.color = 0xFF435872.toInt()
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f
    // Draws six rings around (480, 620), with radii from 160 up to 160 + 5·48 = 400.
    repeat(6) { canvas.drawCircle(width / 2f, 620f, 160f + it * 48f, paint) }
    paint.style = Paint.Style.FILL
    paint.color = 0xFFEF6734.toInt()
    canvas.drawRoundRect(62f, 64f, 68f, 186f, 3f, 3f, paint)
    paint.typeface = ResourcesCompat.getFont(context, R.font.vazirmatn)
    // With right alignment, x = 880 in draw is the right edge of each line. The 810 px ellipsize
    // width lets text reach left to about x = 70.
    paint.textAlign = Paint.Align.RIGHT
    // Right-aligned text line, ellipsized to the card's text width
    fun draw(text: String, y: Float, size: Float, color: Int) {
        paint.textSize = size
        paint.color = color
        // TextPaint(paint) takes the current size and typeface, so ellipsize measures the text the
        // same way drawText will draw it.
        canvas.drawText(TextUtils.ellipsize(text, TextPaint(paint), 810f, TextUtils.TruncateAt.END).toString(), 880f, y, paint)
    }
    draw("ماشین من", 112f, 29f, 0xFFB8C6D8.toInt())
    // A blank name falls back to the record's title, cut to 100 characters before ellipsizing.
    draw(name.ifBlank { car.text("title") }.take(100), 194f, 58f, 0xFFFFFFFF.toInt())
    // The stored photo is read as text with a prefix up to the first comma, which is stripped
    // before Base64 decoding. A decode exception becomes null, and so does undecodable data, so
    // either case falls through to the drawn illustration.
    val photo = if (includePhoto) runCatching {
        val data = Base64.decode(car.text("photo").substringAfter(','), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(data, 0, data.size)
    }.getOrNull() else null
    if (photo != null) {
        // Fits the photo inside an 820×480 box and keeps its aspect ratio, scaling up if needed. A
        // 1640×960 photo gives min(0.5, 0.5) = 0.5, so it is drawn 820×480 and centred on (480,
        // 540).
        val scale = min(820f / photo.width, 480f / photo.height)
        val w = photo.width * scale
        val h = photo.height * scale
        canvas.drawBitmap(photo, null, RectF((width - w) / 2f, 540f - h / 2f, (width + w) / 2f, 540f + h / 2f), paint)
        // The decoded photo is local to this call, so it is recycled as soon as it has been drawn.
        photo.recycle()
        if (car.text("photoSource") == "ai") draw("تصویر ساخته‌شده با هوش مصنوعی", 810f, 23f, 0xFFB8C6D8.toInt())
    } else {
        // No photo: draw a simple car illustration instead
        paint.color = 0x44000000
        canvas.drawOval(100f, 667f, 860f, 732f, paint)
        val body = Path().apply {
            moveTo(110f, 593f); lineTo(226f, 561f); lineTo(335f, 451f); quadTo(359f, 425f, 407f, 425f)
            lineTo(586f, 425f); quadTo(631f, 425f, 665f, 469f); lineTo(744f, 566f); lineTo(822f, 593f)
            quadTo(850f, 609f, 850f, 640f); lineTo(850f, 680f); lineTo(110f, 680f); close()
        }
        // Vertical gradient running from the roof line (y 430) to the body's bottom edge (y 680).
        paint.shader = LinearGradient(0f, 430f, 0f, 680f, intArrayOf(0xFFE9F0F7.toInt(), 0xFF93A9C4.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawPath(body, paint)
        paint.shader = null
        paint.color = 0xFF213047.toInt()
        canvas.drawPath(Path().apply { moveTo(270f, 552f); lineTo(369f, 459f); lineTo(465f, 459f); lineTo(465f, 552f); close() }, paint)
        canvas.drawPath(Path().apply { moveTo(490f, 459f); lineTo(579f, 459f); quadTo(607f, 459f, 630f, 485f); lineTo(684f, 552f); lineTo(490f, 552f); close() }, paint)
        // Two wheels at x 279 and 696, each made of three stacked discs with radii 64, 36 and 15.
        listOf(279f, 696f).forEach { x ->
            paint.color = 0xFF111923.toInt(); canvas.drawCircle(x, 676f, 64f, paint)
            paint.color = 0xFFB9C8D9.toInt(); canvas.drawCircle(x, 676f, 36f, paint)
            paint.color = 0xFF32445C.toInt(); canvas.drawCircle(x, 676f, 15f, paint)
        }
        paint.color = 0xFFEF6734.toInt(); canvas.drawRoundRect(128f, 602f, 173f, 620f, 6f, 6f, paint)
        paint.color = 0xFFFFFFFF.toInt(); canvas.drawRoundRect(795f, 597f, 839f, 615f, 6f, 6f, paint)
        draw("طرح گرافیکی خودرو", 810f, 23f, 0xFFB8C6D8.toInt())
    }
    // Detail lines start at y 885 and are 51 px apart, so both possible lines (885 and 936) sit
    // above the accent divider at 1013.
    vehicleCardDetails(car, includeMileage).forEachIndexed { index, line -> draw(line, 885f + index * 51f, 30f, 0xFFFFFFFF.toInt()) }
    paint.color = 0xFFEF6734.toInt()
    canvas.drawRoundRect(64f, 1013f, width - 64f, 1017f, 2f, 2f, paint)
    draw("موتیار | همراه ماشین من", 1071f, 25f, 0xFFB8C6D8.toInt())
    return bitmap
}

@Composable fun VehicleCardScreen(car: Record) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by car.id, so opening a different car resets the name and both toggles.
    var name by rememberSaveable(car.id) { mutableStateOf(car.text("title")) }
    var showMileage by rememberSaveable(car.id) { mutableStateOf(false) }
    var usePhoto by rememberSaveable(car.id) { mutableStateOf(false) }
    // Renders a full bitmap again, on the composition thread, whenever the car, name or either
    // toggle changes.
    val preview = remember(car, name, showMileage, usePhoto) { renderVehicleCard(context, car, name, showMileage, usePhoto) }
    // Saveable so the cache file name survives activity recreation while the system save dialog is
    // open.
    var pending by rememberSaveable { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    // A null uri means the dialog was dismissed. The pending cache file is deleted and the screen
    // returns to idle.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        val file = File(context.cacheDir, pending)
        if (uri == null) {
            if (pending.isNotBlank()) file.delete()
            pending = ""
            working = false
            return@rememberLauncherForActivityResult
        }
        working = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A missing cache file or empty name throws here, and the catch below reports
                    // the failure.
                    require(pending.isNotBlank() && file.isFile)
                    context.contentResolver.openOutputStream(uri)?.use { output ->
                        file.inputStream().use { input -> input.copyTo(output) }
                    } ?: error("output")
                }
                status = "کارت ذخیره شد؛ از گالری یا فایل‌ها به اشتراک بگذار"
            } catch (e: Exception) {
                status = "ذخیره کارت انجام نشد"
            } finally {
                // Runs on success and on failure, so the temporary PNG never outlives a finished
                // save attempt.
                if (pending.isNotBlank()) file.delete()
                pending = ""
                working = false
            }
        }
    }
    Page {
        Heading("کارت اختصاصی ماشینت")
        Image(preview.asImageBitmap(), "پیش‌نمایش کارت خودرو", Modifier.fillMaxWidth().heightIn(max = 380.dp))
        OutlinedTextField(name, { name = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("نام روی کارت") }, singleLine = true, shape = RoundedCornerShape(16.dp))
        Row(verticalAlignment = Alignment.Top) { Checkbox(showMileage, { showMileage = it }); Text("نمایش کارکرد", Modifier.padding(top = 12.dp)) }
        // The photo toggle is offered only when the record holds photo data.
        if (car.text("photo").isNotBlank()) {
            Row(verticalAlignment = Alignment.Top) { Checkbox(usePhoto, { usePhoto = it }); Text("استفاده از عکس خودم", Modifier.padding(top = 12.dp)) }
            if (usePhoto) Small("اگر پلاک یا شخصی در عکس دیده می‌شود، پیش از انتشار عکس دیگری انتخاب کن؛ پلاک عکس خودکار محو نمی‌شود.")
        }
        Small("پلاک، تلفن، هزینه‌ها و سوابق به‌صورت فیلد وارد کارت نمی‌شوند. نام و عکس انتخابی‌ات را قبل از ذخیره بررسی کن.")
        // The button is disabled while working, which blocks a second export until the save
        // callback has finished.
        Primary(if (working) "در حال آماده‌سازی…" else "ذخیرهٔ کارت PNG", Icons.Rounded.FileDownload, !working) {
            working = true
            scope.launch {
                try {
                    // A random name keeps exports from overwriting each other in the cache
                    // directory.
                    val fileName = "card-${UUID.randomUUID()}.png"
                    withContext(Dispatchers.IO) {
                        // compress reports failure by returning false, and check turns that into
                        // an exception so the build-failed status is shown.
                        FileOutputStream(File(context.cacheDir, fileName)).use { check(preview.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                    }
                    // Set before launching the dialog because the result callback reads pending to
                    // find the file. On success working stays true until that callback resets it.
                    pending = fileName
                    // Suggested file name shown in the save dialog.
                    save.launch("motyar-my-car.png")
                } catch (e: Exception) {
                    // Only a failure here clears working; pending is untouched because it is set
                    // only after the file is written.
                    working = false
                    status = "ساخت فایل انجام نشد"
                }
            }
        }
        // Shows the outcome of the last build or save attempt until a later one replaces it.
        if (status.isNotBlank()) Text(status, color = accent)
    }
}
