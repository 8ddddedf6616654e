/*
 * Renders the kind-specific inputs of a record form, binding each one to a string key in the
 * shared fields map so that edits are written straight into that map. The kind string picks one
 * branch, and a kind that matches no branch adds nothing to the column. Every date input receives
 * the same formRawDates from the view model. The previous record is used only to reset the plate
 * editor.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LegacyRecordFormFieldsByKind(kind: String, fields: MutableMap<String, String>, old: Record?, vm: CarViewModel) {
    when (kind) {
        "car" -> {
            Input("نام نمایشی خودرو *", fields, "title", placeholder = "مثلاً ماشین من")
            Input("برند (اختیاری)", fields, "brand")
            Input("مدل / تیپ (اختیاری)", fields, "model")
            Input("سال ساخت (اختیاری)", fields, "year", number = true)
            Input("رنگ (اختیاری)", fields, "color")
            // Keying on the edited record's id makes Compose discard any state SavedPlateEditor
            // remembered whenever a different record, or a new one with a null id, is opened. The
            // starting plate is then read again from fields, and the callback writes each change
            // back under "plate".
            key(old?.id) {
                val initialPlate = fields["plate"] ?: ""
                SavedPlateEditor(initialPlate) { fields["plate"] = it }
            }
            Input("کیلومتر فعلی (اختیاری)", fields, "mileage", number = true)
        }
        "service" -> {
            Input("عنوان سرویس یا تعمیر *", fields, "title")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Tapping a chip overwrites fields["title"] with that chip's text, replacing
                // anything already typed in the title input above.
                listOf("تعویض روغن", "لنت", "تعمیرات").forEach { suggestion ->
                    SuggestionChip(onClick = { fields["title"] = suggestion }, label = { Text(suggestion, style = MaterialTheme.typography.labelSmall, maxLines = 1, softWrap = false) })
                }
            }
            DateInput("تاریخ انجام", fields, "date", vm.formRawDates)
            Input("کیلومتر هنگام سرویس", fields, "mileage", number = true)
            Input("هزینه (تومان)", fields, "cost", number = true)
            Input("تعمیرگاه", fields, "garage")
            Input("شرح کار / قطعات", fields, "note", multi = true)
        }
        "fuel" -> {
            Input("عنوان", fields, "title", placeholder = "سوخت‌گیری")
            DateInput("تاریخ", fields, "date", vm.formRawDates)
            Input("کیلومتر", fields, "mileage", number = true)
            Input("مقدار سوخت (لیتر)", fields, "liters", number = true)
            Input("هزینه (تومان)", fields, "cost", number = true)
            Input("یادداشت", fields, "note", multi = true)
        }
        "insurance" -> {
            Input("شرکت بیمه", fields, "company")
            Input("شماره بیمه‌نامه", fields, "policy")
            DateInput("تاریخ خرید / تمدید", fields, "date", vm.formRawDates)
            DateInput("تاریخ انقضا", fields, "expiry", vm.formRawDates)
            Input("حق بیمه پرداختی (تومان)", fields, "cost", number = true)
            // Only an exact category of "body" shows the insured-value, franchise and extra
            // fields. Any other value, including a missing category, shows the financial, bodily
            // and driver limit fields instead. Switching category hides the other set of inputs
            // but leaves their entries in fields.
            if (fields["category"] == "body") {
                Input("ارزش بیمه‌شده خودرو (تومان)", fields, "insured", number = true)
                Input("فرانشیز طبق بیمه‌نامه (درصد)", fields, "franchise", number = true)
                Input("پوشش‌های اضافی و توضیحات", fields, "extra", multi = true)
            } else {
                Input("سقف خسارت مالی (تومان)", fields, "financial", number = true)
                Input("سقف خسارت بدنی (تومان)", fields, "bodily", number = true)
                Input("حوادث راننده (تومان)", fields, "driver", number = true)
            }
        }
        "problem" -> {
            Input("عنوان مشکل *", fields, "title")
            DateInput("تاریخ مشاهده", fields, "date", vm.formRawDates)
            Input("کیلومتر", fields, "mileage", number = true)
            Input("علائم و شرایط بروز", fields, "note", multi = true)
            Input("نتیجهٔ بررسی و اقدام تعمیرکار", fields, "resolution", multi = true)
            // This branch ends with a hint line rather than cost or next-service inputs.
            Small("برای ثبت هزینه و موعد بعدی، یک رکورد سرویس هم اضافه کنید.")
        }
    }
}
