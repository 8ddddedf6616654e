package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ColumnScope.MembershipPanelContent(p: JSONObject) {
    Heading("پلاس چه فرقی دارد؟")
    // optInt yields 0 for a missing key, so absent limits show as zero instead of failing.
    Text("دستیار رایگان: روزانه تا ${fa(p.optInt("free_ai_daily_limit"))} درخواست")
    Text("دستیار پلاس: روزانه تا ${fa(p.optInt("ai_daily_limit"))} درخواست")
    Small("راهنمای چراغ‌ها، اقدام‌های اولیهٔ مشکل خودرو و خوشامد، رایگان می‌مانند. اعتبار پلاس و سهمیهٔ پیامک را قبل از خرید بررسی کن.")
}
