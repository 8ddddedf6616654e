/*
 * Adds the optional next-service section, writing an odometer reading under "nextKm" and a date
 * under "nextDate" into the shared fields map, with the date input using the view model's
 * formRawDates.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.LegacyRecordFormNextServiceFields(fields: MutableMap<String, String>, vm: CarViewModel) {
    Heading("موعد بعدی (اختیاری)")
    Input("کیلومتر موعد بعدی؛ عدد کیلومترشمار", fields, "nextKm", number = true, placeholder = "مثلاً ۹۰۰۰۰")
    DateInput("تاریخ موعد بعدی", fields, "nextDate", vm.formRawDates)
    Small("با ثبت هر دو، رسیدن هرکدام یادآوری می‌شود. فاصلهٔ مناسب سرویس را مطابق شرایط خودرو انتخاب کنید.")
}
