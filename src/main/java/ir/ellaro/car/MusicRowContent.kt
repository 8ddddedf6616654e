/*
 * Draws one track row as a Compose lambda: a play tile, the track's text, one context action, a
 * toolbar of favorite, playlist and optional reorder buttons, and a download progress bar. All
 * inputs come through the constructor. Clicks never change the row directly: they write to the
 * shared MutableState holders, call WorkManager or MusicFiles, or pass library edits through edit
 * with revisionState and errorState. The item JSON supplies the title, artist, size and offline
 * flag.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject

/**
 * Every property is a val, so the row shows new values for running, download, playing or favorites
 * only when a new instance is built.
 */
internal class MusicRowContent(
    private val running: Boolean,
    private val download: WorkInfo?,
    private val id: String?,
    private val currentId: String?,
    private val player: MusicSessionState,
    private val visible: List<JSONObject>,
    private val item: JSONObject,
    private val downloaded: Boolean,
    private val context: Context,
    private val errorState: MutableState<String>,
    private val playing: Boolean,
    private val removalState: MutableState<JSONObject?>,
    private val revisionState: MutableIntState,
    private val library: MusicLibrary,
    private val listNameState: MutableState<String>,
    private val addingState: MutableState<JSONObject?>,
    private val selectionState: MutableState<String>,
    private val favorites: Set<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(12.dp)) {
            // The tile is highlighted when this row's id equals currentId, and shows the equalizer
            // icon only when that track is also playing. Tapping it hands player, the visible list
            // and this item to play.
            Row(horizontalArrangement=Arrangement.spacedBy(11.dp),verticalAlignment=Alignment.CenterVertically){Box(Modifier.size(50.dp).clip(RoundedCornerShape(15.dp)).background(if(id==currentId)Color(0xFFFFE0D2)else Color(0xFFE9EDF4)).clickable{play(player,visible,errorState,item)},contentAlignment=Alignment.Center){Icon(if(id==currentId&&playing)Icons.Rounded.GraphicEq else Icons.Rounded.PlayArrow,"پخش ${item.optString("title")}",tint=RoadOrange)}
                // The title is read with getString, so an item without a title throws, while a
                // blank artist falls back to a fixed label. Size is integer-divided by 1_000_000,
                // so 4_500_000 shows 4 and a missing size shows 0.
                Column(Modifier.weight(1f)){Text(item.getString("title"),fontWeight=FontWeight.Bold,color=RoadInk);RadioSmall(item.optString("artist").ifBlank{"قطعهٔ منتخب"});RadioSmall(if(downloaded)"آمادهٔ پخش آفلاین" else "${fa(item.optLong("size")/1_000_000)} مگابایت")}
                // At most one action shows, by priority: delete when downloaded, else cancel this
                // id's unique download work while running, else download when the item's offline
                // flag is set. Delete only stores the item in removalState, and download also
                // clears errorState.
                if(downloaded)IconButton({removalState.value=item}){Icon(Icons.Rounded.Delete,"حذف")}else if(running)IconButton({WorkManager.getInstance(context).cancelUniqueWork(MusicFiles.workName(id!!))}){Icon(Icons.Rounded.Close,"لغو")}else if(item.optBoolean("offline"))IconButton({MusicFiles.download(context,item);errorState.value=""}){Icon(Icons.Rounded.CloudDownload,"آفلاین")}}
            Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){
                // id!! is evaluated during composition for the favorite icon, so composing a row
                // with a null id throws.
                IconButton({edit(revisionState,errorState){library.toggle(id!!)}}){MusicScreenFavoriteIcon(favorites,id!!)}
                // Clears any previous list name before marking this item as the one being added.
                IconButton({listNameState.value="";addingState.value=item}){Icon(Icons.AutoMirrored.Rounded.PlaylistAdd,"افزودن به فهرست")}
                // Reorder and remove buttons show only while a list name is selected. -1 moves the
                // track up and 1 moves it down within that list.
                if(selectionState.value.isNotBlank()){IconButton({edit(revisionState,errorState){library.move(selectionState.value,id!!,-1)}}){Icon(Icons.Rounded.KeyboardArrowUp,"بالا")};IconButton({edit(revisionState,errorState){library.move(selectionState.value,id!!,1)}}){Icon(Icons.Rounded.KeyboardArrowDown,"پایین")};IconButton({edit(revisionState,errorState){library.remove(selectionState.value,id!!)}}){Icon(Icons.Rounded.Close,"حذف از گاراژ")}}}
            // Progress reads the percent key from the work's progress data, using 0 when the key
            // is absent or download is null. For example, 55 becomes 0.55f.
            if(running)LinearProgressIndicator({(download?.progress?.getInt("percent",0)?:0)/100f},Modifier.fillMaxWidth().padding(top=10.dp))
        }
    }
}
