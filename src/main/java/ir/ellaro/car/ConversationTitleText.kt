/*
 * Shows a conversation's title taken from its JSON, limited to two lines.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.ConversationTitleText(conversation: JSONObject) {
        // optString gives an empty string instead of throwing when "title" is absent.
        Text(conversation.optString("title"), maxLines = 2)
}
