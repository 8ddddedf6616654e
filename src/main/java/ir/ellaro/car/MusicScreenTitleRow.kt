/*
 * Draws the music list's header: a bold title and a small subtitle on the start side, and a
 * refresh icon button on the end side. The class holds a coroutine scope, the catalogue fetcher,
 * the context, and the shared loading, error, catalogue and local-list states. It hands all of
 * them to refresh when the button is pressed. Because loading.value is read during composition,
 * the button's enabled state recomposes whenever loading changes.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Header row of the list, with the title and subtitle at the start and a refresh button at the
 * end.
 */
class MusicScreenTitleRow(
    private val scope: CoroutineScope,
    private val fetchCatalog: suspend () -> JSONObject,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val catalog: MutableState<JSONObject>,
    private val local: MutableState<List<JSONObject>>
) {
    /**
     * The invoke operator lets an instance be called like a composable function from inside a lazy
     * list item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Start arrangement together with the weighted column puts the texts first and the button
        // last. In a right-to-left layout, start is the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the remaining width, which keeps the refresh button
            // pinned to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("رادیو مسیر", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                // The subtitle uses the shared RadioSmall style, so it stays visually below the 23
                // sp bold title.
                RadioSmall("برای هر مسیر، یک حال\u200cوهوای تازه")
            }

            // The button is disabled while loading is true, so it cannot start a second refresh
            // until the current one finishes.
            IconButton(
                onClick = { refresh(scope, context, loading, error, fetchCatalog, catalog, local) },
                enabled = !loading.value,
                content = { Icon(Icons.Default.Refresh, contentDescription = "به‌روزرسانی") }
            )
        }
    }
}
