package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ConversationTitleText(private val conversation: JSONObject) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // A missing title shows as empty text, and long titles clip after two lines.
        Text(conversation.optString("title"), maxLines = 2)
    }
}
