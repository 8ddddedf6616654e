package ir.ellaro.car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Route "history": the car's timeline records, newest first; a tap opens the record's form and the
 * button on top adds a service.
 */
@Composable
fun CarHistoryScreen(rows: List<Record>, onEdit: (Record) -> Unit, onAdd: () -> Unit) {
    val items = remember(rows) { rows.filter { !it.deleted && it.kind in listOf("service", "insurance", "fuel", "problem") }.sortedWith(DateDescendingComparator<Record>()) }
    LazyColumn(Modifier.fillMaxSize().background(RoadPaper), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        item { RoadHeader("سوابق خودرو", "سرویس، بیمه، سوخت و مشکل‌ها؛ جدیدترین بالا", RoadScene.HISTORY) }
        item { CarHistoryAddItem(onAdd) }
        if (items.isEmpty()) item { RoadEmpty("هنوز سابقه‌ای ثبت نشده", "بعد از اولین ثبت، مسیر نگهداری خودرو را اینجا می‌بینی.", RoadScene.HISTORY) }
        items(items.size, ItemKeyLookup({ it.id }, items), ItemContentTypeLookup({ it.kind }, items)) { ItemContent(items, onEdit)(this, it) }
    }
}
