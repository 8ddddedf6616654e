/*
 * Chooses the button text from t's status: one label when it is exactly "closed", the other for
 * any other or missing status.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.SupportStatusLabel(t: JSONObject) {
        Text(if (t.optString("status") == "closed") "بازکردن دوباره\u0654 تیکت" else "مسئله حل شد؛ بستن تیکت")
}
