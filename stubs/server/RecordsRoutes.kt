// Stand-in for the app's server, for runs and tests on this machine: the feature flags, and the
// endpoints of the car and record forms. The "AI" here is plain rules over the text the app sends
// (and whether it sent a picture); the car picture is drawn from the colour it is given.
package ir.ellaro.car.stub

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject

internal fun StubServer.recordsRoutes() {
    // Both features are on here; the app still gates them on sign-in.
    route("GET", "/v1/features", auth = false) { JSONObject().put("car_image", true).put("violations", true) }
    // The app sends the car's non-blank title, brand, model, color and year and reads `photo`.
    route("POST", "/v1/vehicles/illustration") { c ->
        if (c.body.optString("title").isBlank()) fail(422, "نام خودرو برای ساخت تصویر لازم است")
        JSONObject().put("photo", "data:image/png;base64," + Base64.getEncoder().encodeToString(carPicture(paint(c.body.optString("color")))))
    }
}

/**
 * The assistant tasks of the record forms (POST /v1/assistant); null for any other task. Each
 * answers `extracted` with the keys its form reads, JSON null where the input says nothing.
 */
internal fun StubServer.recordsTask(task: String, body: JSONObject, user: User): JSONObject? {
    if (task !in listOf("vehicle", "invoice", "voice", "policy")) return null
    val text = latin(body.optString("message")).trim()
    val image = body.optString("image").startsWith("data:image/")
    val extracted = when (task) {
        "vehicle" -> if (text.isBlank()) fail(422, "توضیح خودرو را بنویس") else vehicle(text)
        // A photo carries no text this stand-in can read: it only tells that a document came today.
        "invoice" -> if (!image) fail(422, "عکس فاکتور را پیوست کن") else service(text).put("date", LocalDate.now().toString())
        "policy" -> if (!image) fail(422, "عکس بیمه‌نامه را پیوست کن") else LocalDate.now().let { today ->
            // A policy runs one year from the day it is issued.
            JSONObject().put("date", today.toString()).put("expiry", today.plusYears(1).minusDays(1).toString())
                .put("company", insurers.firstOrNull { it in text } ?: JSONObject.NULL).put("cost", amount(text) ?: JSONObject.NULL)
        }
        else -> if (text.isBlank()) fail(422, "متنی برای استخراج نیامده") else service(text).put("note", text)
    }
    // Form help counts against the same daily assistant quota as chat.
    user.spendAi()
    return JSONObject().put("extracted", extracted)
}

private val brands = listOf("پژو", "سمند", "دنا", "رانا", "تارا", "پراید", "تیبا", "ساینا", "کوییک", "شاهین", "رنو", "کیا", "هیوندای", "تویوتا", "نیسان", "چری", "جک", "هایما", "ام‌وی‌ام", "فیدلیتی", "بی‌ام‌و", "بنز")
private val colours = mapOf(
    "سفید" to Color(0xF4F4F2), "مشکی" to Color(0x1B1C1F), "نقره‌ای" to Color(0xB8BCC2), "خاکستری" to Color(0x7D8188), "نوک‌مدادی" to Color(0x4A4E55),
    "قرمز" to Color(0xC0262D), "آلبالویی" to Color(0x7B1E2B), "آبی" to Color(0x2459D3), "سرمه‌ای" to Color(0x1E2A4F), "سبز" to Color(0x2F7D4A),
    "زرد" to Color(0xF2C230), "نارنجی" to Color(0xE9582B), "قهوه‌ای" to Color(0x6B4A33), "بژ" to Color(0xD8C6A5), "صدفی" to Color(0xEDE6D6),
)
private val insurers = listOf("ایران", "آسیا", "البرز", "دانا", "پارسیان", "کوثر", "ملت", "سامان", "پاسارگاد", "معلم", "رازی", "سینا", "تعاون")
private val serviceTitles = listOf("روغن" to "تعویض روغن", "لنت" to "سرویس ترمز", "ترمز" to "سرویس ترمز", "لاستیک" to "تعویض لاستیک", "باتری" to "تعویض باتری", "تسمه" to "تعویض تسمه", "فیلتر" to "تعویض فیلتر")

/** Persian and Arabic digits become ASCII. */
internal fun latinDigits(s: String) = s.map { c -> when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c } }.joinToString("")
/** ASCII digits, and the Arabic forms of ی and ک the Persian ones. */
private fun latin(s: String) = latinDigits(s).replace('ي', 'ی').replace('ك', 'ک')

private fun number(s: String) = s.replace(Regex("[,٬]"), "").toDoubleOrNull()

/** "2 میلیون تومان", "850 هزار تومان" or "9500000 ریال" in toman; null without a unit. */
private fun amount(text: String): Double? = Regex("(\\d[\\d,٬.]*)\\s*(هزار|میلیون)?\\s*(تومان|ریال)").find(text)?.let { m ->
    number(m.groupValues[1])?.times(when (m.groupValues[2]) { "هزار" -> 1_000.0; "میلیون" -> 1_000_000.0; else -> 1.0 })?.div(if (m.groupValues[3] == "ریال") 10.0 else 1.0)
}

private fun kilometres(text: String): Double? = (Regex("(\\d[\\d,٬]*)\\s*(هزار)?\\s*(کیلومتر|کیلو)").find(text)?.let { m -> number(m.groupValues[1])?.times(if (m.groupValues[2].isBlank()) 1.0 else 1_000.0) }
    ?: Regex("(کیلومتر(?:شمار)?|کارکرد)\\s*(\\d[\\d,٬]*)").find(text)?.let { number(it.groupValues[2]) })

/** What a service sentence tells: the job by its part, when, at what mileage and for how much. */
private fun service(text: String): JSONObject {
    val date = Regex("\\d{4}-\\d{2}-\\d{2}").find(text)?.value ?: when {
        "دیروز" in text -> LocalDate.now().minusDays(1).toString()
        "امروز" in text -> LocalDate.now().toString()
        else -> null
    }
    return JSONObject().put("title", serviceTitles.firstOrNull { it.first in text }?.second ?: JSONObject.NULL).put("date", date ?: JSONObject.NULL)
        .put("mileage", kilometres(text) ?: JSONObject.NULL).put("cost", amount(text) ?: JSONObject.NULL).put("note", JSONObject.NULL)
}

/** A car described in words: brand, the words after it as the model, a 4-digit year, colours and mileage. */
private fun vehicle(text: String): JSONObject {
    val year = Regex("(?<!\\d)(1[34]\\d\\d|19\\d\\d|20\\d\\d)(?!\\d)").find(text)?.value
    val colour = text.split(Regex("[\\s،,]+")).filter { it in colours }.joinToString(" ")
    val brand = brands.firstOrNull { it in text }
    // The model runs from the brand to the first comma, year word, colour or mileage.
    val model = brand?.let { text.substringAfter(it).split(Regex("[،,]")).first().split(Regex("\\s+")).filter { it.isNotBlank() }
        .takeWhile { it != "مدل" && it != "سال" && it !in colours && it != year && !it.startsWith("کیلو") }.joinToString(" ") }.orEmpty()
    val title = if (brand != null) "$brand $model".trim() else text.split(Regex("[،,\\n]")).first().trim().take(60)
    return JSONObject().put("title", title).put("brand", brand ?: JSONObject.NULL).put("model", model.ifBlank { null } ?: JSONObject.NULL)
        .put("year", year?.toInt() ?: JSONObject.NULL).put("color", colour.ifBlank { null } ?: JSONObject.NULL).put("mileage", kilometres(text) ?: JSONObject.NULL)
}

/** The first colour word named, or a neutral grey; "#rrggbb" is taken as is. */
private fun paint(color: String): Color = Regex("#([0-9a-fA-F]{6})").find(color)?.let { Color(it.groupValues[1].toInt(16)) }
    ?: latin(color).split(Regex("[\\s،,]+")).firstNotNullOfOrNull { colours[it] } ?: Color(0x9AA3AE)

/** A 480×300 PNG: a pale backdrop and a plain side view of a car in the given colour. */
private fun carPicture(body: Color): ByteArray {
    val image = BufferedImage(480, 300, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(0xE9EEF4); g.fillRect(0, 0, 480, 300)
    g.color = Color(0xC9D2DD); g.fillOval(40, 228, 400, 30)
    g.color = body; g.fillRoundRect(50, 150, 380, 80, 40, 40); g.fillRoundRect(130, 95, 210, 80, 50, 50)
    g.color = Color(0x2B3A4F); g.fillRoundRect(150, 108, 80, 48, 18, 18); g.fillRoundRect(240, 108, 80, 48, 18, 18)
    listOf(135, 345).forEach { x -> g.color = Color(0x15191F); g.fillOval(x - 34, 196, 68, 68); g.color = Color(0xB9C8D9); g.fillOval(x - 16, 214, 32, 32) }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
