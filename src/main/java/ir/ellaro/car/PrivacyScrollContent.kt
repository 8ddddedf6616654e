/*
 * Lays out the privacy notice as a column of Persian paragraphs with a capped height that scrolls
 * once the text grows past that cap. Each paragraph covers one data topic, in a fixed order from
 * guest-mode storage on the phone to payments in the store build.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PrivacyScrollContent() {
    // The 420 dp cap keeps the notice from growing past that height. Because verticalScroll comes
    // after the cap, text taller than the cap scrolls instead of being clipped.
    // rememberScrollState keeps the scroll offset across recompositions.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The first paragraphs explain that guest-mode records stay on this phone and can be lost
        // when the app is removed, then what the phone number, account data and server sync are
        // used for.
        Text(
            "در حالت مهمان، سوابق خودرو روی همین گوشی می‌مانند. حذف برنامه می‌تواند این سوابق را پاک کند؛ پشتیبان دستی را در جای امن نگه دارید.",
        )
        Text(
            "شمارهٔ موبایل برای ورود پیامکی و اتصال حساب استفاده می‌شود. اطلاعات حساب و رسید خرید تأییدشده روی سرور نگهداری می‌شوند. در صورت فعال‌بودن بسته، سوابق خودرو برای همگام‌سازی و خدمات انتخابی شما به سرور ارسال می‌شوند.",
        )
        Text(
            "برای ارسال کد ورود یا یادآور انتخابی، شماره و متن موردنیاز به سرویس پیامک SMS.ir فرستاده می‌شود. مجوز اعلان برای یادآوری روی گوشی اختیاری است.",
        )
        // The later paragraphs cover messages sent to the AI chat, the optional traffic-fine
        // inquiry using the owner's national ID, music downloads, and usage statistics that can be
        // turned off in account settings.
        Text(
            "پیام‌ها و فایل‌هایی که برای هوش مصنوعی می‌فرستید از طریق گیت‌وی آروان به مدل انتخاب‌شدهٔ مدیر ارسال می‌شوند. ارسال سوابق خودرو در گفت‌وگو انتخابی است. اطلاعات غیرضروری یا محرمانه را در پیام و عکس قرار ندهید.",
        )
        Text(
            "استعلام خلافی اختیاری است. با تأیید شما، مشخصات مالک شامل کد ملی، موبایل و پلاک برای دریافت نتیجه به زحل ارسال می‌شوند. فقط مشخصات خودتان را وارد کنید. کد ملی در سوابق مدیریت ثبت نمی‌شود.",
        )
        Text(
            "پخش موسیقی، فایل را از فضای ابری آروان دریافت می‌کند؛ ارائه‌دهندهٔ فایل ممکن است IP و زمان درخواست را ببیند. دانلود فقط با انتخاب شما انجام می‌شود و در فضای خصوصی اپ روی همین گوشی می‌ماند. می‌توانید دانلودها را از رادیو حذف کنید؛ حذف برنامه آن‌ها را پاک می‌کند.",
        )
        Text(
            "شناسهٔ تصادفی نصب، نسخه و زمان فعالیت برای آمار استفاده ثبت می‌شوند؛ می‌توانید ثبت آمار را از تنظیمات حساب غیرفعال کنید. پیام آغاز برنامه نیز از سرور دریافت می‌شود.",
        )
        Text(
            "در نسخهٔ فروشگاهی، پرداخت توسط همان فروشگاه انجام می‌شود؛ اطلاعات کارت بانکی به این اپ تحویل داده نمی‌شود. برای درخواست حذف حساب و داده‌های سرور یا پرسش دربارهٔ اطلاعات، از راه ارتباط توسعه‌دهنده در صفحهٔ برنامه در فروشگاه استفاده کنید.",
        )
    }
}
