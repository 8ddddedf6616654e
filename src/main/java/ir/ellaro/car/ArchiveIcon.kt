/*
 * Draws the archive toggle icon, showing the unarchive glyph while the conversation is archived
 * and the archive glyph otherwise.
 */
package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ArchiveIcon(archived: MutableState<Boolean>) {
        // Icon and content description both read archived.value, so they switch together whenever
        // that state changes.
        Icon(
            if (archived.value) Icons.Rounded.Unarchive else Icons.Rounded.Archive,
            contentDescription = if (archived.value) "بازگرداندن گفتگو" else "بایگانی گفتگو"
        )
}
