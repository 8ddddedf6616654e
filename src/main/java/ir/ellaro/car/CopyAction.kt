/*
 * A callable that copies a reply's text to the clipboard, then reports this through the view
 * model's status.
 */
package ir.ellaro.car

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyAction(
    private val clipboard: ClipboardManager,
    private val content: String,
    private val vm: CarViewModel,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(content))
        vm.status = "پاسخ کپی شد"
    }
}
