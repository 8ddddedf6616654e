/*
 * Builds a horizontally scrolling row of folder filter chips from the catalog's "folders" JSON
 * array, led by a chip for all folders. Each chip writes its id into folder, and a blank value
 * selects the leading chip. Because both states are read here, a new catalog or choice redraws the
 * row.
 */
package ir.ellaro.car

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

fun interface FolderFilterRow {
    @Composable
    fun invoke(item: LazyItemScope)
}

internal class FolderFilterRowImpl(
    private val folder: MutableState<String>,
    private val catalog: MutableState<JSONObject>
) : FolderFilterRow {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            StudioMusicFilter(
                selected = folder.value.isBlank(),
                onSelect = { folder.value = "" }) { Text("همه") }
            // A missing or non-array "folders" key yields an empty array, which leaves only the
            // all chip.
            val folders = catalog.value.optJSONArray("folders") ?: JSONArray()
            for (i in 0 until folders.length()) {
                // getJSONObject and getString throw JSONException on an entry that is not an
                // object or has no id or title.
                val f = folders.getJSONObject(i)
                StudioMusicFilter(
                    selected = folder.value == f.getString("id"),
                    onSelect = {
                        folder.value = f.getString("id")
                    }) { Text(f.getString("title")) }
            }
        }
    }
}
