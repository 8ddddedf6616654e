/*
 * Posts the draft as a reply to ticket t and shows the returned ticket as current. Only after that
 * does it clear the draft and issue a new replyId.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.UUID

internal class SupportSendReply(
    private val vm: CarViewModel,
    private val t: JSONObject,
    private val replyId: MutableState<String>,
    private val reply: MutableState<String>,
    private val attachment: MutableState<String>,
    private val current: MutableState<JSONObject?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        current.value = vm.repo.api.call(
            "/v1/support/${t.getString("id")}/messages",
            "POST",
            JSONObject()
                .put("id", replyId.value)
                .put("text", reply.value)
                .put("image", attachment.value.ifBlank { null })
        )
        // These resets run only after the call returns, so a thrown call keeps the draft and
        // replyId.
        reply.value = ""
        attachment.value = ""
        replyId.value = UUID.randomUUID().toString()
    }
}
