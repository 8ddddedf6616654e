/*
 * Renders the photo part of a record form and edits the shared fields map in place. A stored
 * "photo" string is decoded and shown, with buttons to remove it or, for service and insurance
 * records, to autofill the form from it. Car records with no photo also get a button that asks the
 * view model for a generated illustration.
 */
package ir.ellaro.car

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LegacyRecordFormPhotoSection(
    fields: MutableMap<String, String>,
    photo: ManagedActivityResultLauncher<String, Uri?>,
    kind: String,
    vm: CarViewModel,
    imageAvailable: MutableState<Boolean>
) {
    // A missing key becomes an empty string, so the blank checks cover both an absent photo and a
    // cleared one.
    val photoData = fields["photo"].orEmpty()
    if (photoData.isNotBlank()) {
        // Keyed on photoData, so decoding reruns only when the stored string changes; a decode
        // exception or a null from decodeByteArray leaves bitmap null.
        val bitmap = remember(photoData) {
            runCatching {
                // Stored as a data URL; the Base64 payload follows the first comma.
                val bytes = Base64.decode(photoData.substringAfter(','), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
        // With no bitmap the image is skipped, but the remove and autofill buttons are still
        // shown.
        bitmap?.let { Image(it.asImageBitmap(), "تصویر پیوست", Modifier.fillMaxWidth().height(160.dp)) }
        if (fields["photoSource"] == "ai") Small("تصویر ساخته‌شده با هوش مصنوعی؛ نمای تقریبی خودرو است.")
        Row {
            // Both keys are removed together, so an "ai" source flag never remains without its
            // photo.
            TextButton({ fields.remove("photo"); fields.remove("photoSource") }) { Text("حذف تصویر") }
            if (kind in listOf("service", "insurance")) {
                TextButton({
                    // Service records extract as "invoice" and insurance records as "policy",
                    // passing the current photo string.
                    legacyRecordFormExtract(vm, fields, if (kind == "service") "invoice" else "policy", photoData)
                }) { Text("تکمیل خودکار فرم") }
            }
        }
    }
    OutlinedButton({ photo.launch("image/*") }, Modifier.fillMaxWidth()) {
        Text(if (kind == "problem") "افزودن تصویر نتیجهٔ تعمیر" else "افزودن تصویر")
    }
    // Generation is offered only for car records that have no photo yet.
    if (kind == "car" && photoData.isBlank()) {
        Heading("تصویر اختصاصی خودرو")
        Small("با نام، مدل و رنگ، یک تصویر تقریبی ساخته می‌شود. پلاک ارسال نمی‌شود. قبل از ذخیره پیش‌نمایش را می‌بینی.")
        // Enabled only when imageAvailable is true, the view model is not busy and the title is
        // not blank; the status text is set right after requestIllustration is called.
        OutlinedButton(
            { vm.run { requestIllustration(vm, fields); vm.status = "تصویر اختصاصی خودرو ساخته شد" } },
            Modifier.fillMaxWidth(),
            enabled = imageAvailable.value && !vm.busy && fields["title"].orEmpty().isNotBlank()
        ) { LegacyRecordFormAiLabel(vm); Spacer(Modifier.width(6.dp)); HintText { Text("۲ XP") } }
        Small(if (imageAvailable.value) "یک درخواست از سهمیهٔ مستقل تصویر استفاده می‌کند؛ عکس واقعی خودرو نیست." else "ساخت تصویر پس از عضویت و تنظیم مدل تصویر روی سرور فعال می‌شود.")
    }
}
