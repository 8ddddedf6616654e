/*
 * Renders a Compose console for one selected car, or for none, stacking a header card, a gradient
 * panel of remote keys three per row, a music entry and a card for the next due item. Key order
 * and the favorite key are read from a RemoteLayoutStore backed by the "remote-layout" shared
 * preferences and keyed by space. Those reads are cached and re-run only when layoutVersion is
 * bumped, which happens after a successful drag-reorder or when RemoteLayoutEditor reports a
 * change. Long-press dragging hit-tests against key bounds recorded in root coordinates during
 * layout. Every tap goes through dispatch or straight to the onEdit, onService, onRoute and onRect
 * callbacks.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.OpenWith
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/** Compact driver console: car header, rearrangeable remote keys, music entry and the next due item. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteGarageDeck(car: Record?, rows: List<Record>, onEdit: () -> Unit, onService: () -> Unit, onRoute: (String) -> Unit, onRect: (Rect) -> Unit = {}, space: String = car?.space ?: "guest") {
    val context = LocalContext.current
    // The store is rebuilt when space changes; space defaults to the car's space, or to "guest"
    // when there is no car.
    val store = remember(space) { RemoteLayoutStore(context.getSharedPreferences("remote-layout", Context.MODE_PRIVATE), space) }
    // This counter exists only to invalidate the remembered order and favorite below. Because it
    // is remembered under space, it restarts at 0 when the space changes.
    var layoutVersion by remember(space) { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    // order and favorite are snapshots and do not observe the preferences. Any write to store must
    // be followed by layoutVersion++, or the panel keeps showing the old layout.
    val order = remember(space, layoutVersion) { store.order() }
    val favorite = remember(space, layoutVersion) { store.favorite() }
    // Holds each key's rectangle in root coordinates, rewritten on every layout pass. Entries are
    // only added or overwritten here, so the map can hold keys that are no longer shown.
    val bounds = remember { mutableStateMapOf<String, Rect>() }
    var draggedKey by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // The dragged key's center at drag start. The release point is this value plus the accumulated
    // dragOffset.
    var dropStart by remember { mutableStateOf(Offset.Zero) }
    val haptics = LocalHapticFeedback.current
    // Whether the instruments sheet is open. It survives configuration changes and resets to
    // closed when the car id changes.
    var instruments by rememberSaveable(car?.id) { mutableStateOf(false) }
    var highlighted by remember { mutableStateOf<Rect?>(null) }
    // Next upcoming due item among the selected car and its live records.
    val top = car?.let { selected -> upcoming(listOf(selected) + rows.filter { it.vehicleId == selected.id && !it.deleted && it.kind != "car" }).firstOrNull() }
    // Routes a remote key to its screen; the assistant also reports the key's bounds.
    fun dispatch(key: String) {
        // The service key is the only one that goes to onService instead of onRoute.
        if (key == "service") { onService(); return }
        // The assistant reports its bounds to onRect only if the key has been laid out already;
        // otherwise it just routes.
        if (key == "assistant") { bounds[key]?.let(onRect); onRoute("assistant"); return }
        // Three keys are renamed to routes, for example "fuel" becomes "fuel-new" and "reminder"
        // becomes "upcoming". Any other key, such as "trip", is used as the route unchanged.
        onRoute(mapOf("reminder" to "upcoming", "fuel" to "fuel-new", "insurance" to "insurance-new")[key] ?: key)
    }
    Column(Modifier.fillMaxWidth().testTag("remote-deck"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no car, tapping the header opens the editor instead of the "passport" route.
        Surface(
            onClick = { if (car == null) onEdit() else onRoute("passport") }, shape = RoundedCornerShape(21.dp), color = Color.White,
            border = BorderStroke(1.dp, line),
        ) { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFEBF0F7)), contentAlignment = Alignment.Center) {
                val picture = car?.text("photo")
                // The photo is drawn only when the car's "photo" text is non-blank; a null or
                // blank value falls back to the car icon.
                if (car != null && !picture.isNullOrBlank()) CarPicture(car, Modifier.fillMaxSize()) else Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(29.dp), tint = RoadBlue)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(car?.text("title") ?: "گاراژت آماده‌ست", fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Mileage is shown only when it is finite and non-negative. A NaN or a value such
                // as -5 falls through to the fixed "not recorded" line.
                Text(if (car == null) "معرفی خودرو اختیاری است" else car.number("mileage")?.takeIf { it.isFinite() && it >= 0 }?.let { "${odometerText(it)} کیلومتر · پرونده\u0654 زنده" } ?: "کارکرد ثبت نشده · پرونده\u0654 زنده", color = muted, fontSize = 10.sp, maxLines = 2)
            }
            // The instruments button exists only when a car is selected, matching the car != null
            // guard on the sheet below.
            car?.let { IconButton({ instruments = true }) { Icon(Icons.Rounded.Edit, "نمای پشت‌آمپر", Modifier.size(19.dp), tint = RoadOrange) } }
            IconButton(onEdit) { RemoteGarageIcon(car) }
            }
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(25.dp)).background(Brush.linearGradient(listOf(Color(0xFF18263A), Color(0xFF30425C)))).padding(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("ریموت ماشینت", Modifier.weight(1f), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The star runs the favorite key through the same dispatch as a normal tap. Its
                // description looks the favorite up in remoteActions with a nullable get, so an
                // unknown key yields "null" in the text rather than an error.
                IconButton({ dispatch(favorite) }) { Icon(Icons.Rounded.Star, "میان‌بر محبوب: ${remoteActions[favorite]}", tint = Color(0xFFFFC18A)) }
                // Opens RemoteLayoutEditor, which is composed at the end of this function while
                // editing is true.
                IconButton({ editing = true }) { Icon(Icons.Rounded.OpenWith, "سفارشی‌سازی چیدمان", tint = Color.White) }
            }
            // Splits the order into rows of three; for example, 8 keys give rows of 3, 3 and 2.
            // IntrinsicSize.Min height, together with fillMaxHeight in RemoteKey, makes every tile
            // in a row as tall as the tallest one.
            order.chunked(3).forEach { keys ->
                Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    keys.forEach { key ->
                        key(key) {
                            // getValue throws if a key in order has no entry in remoteActions, so
                            // the store must only yield keys that map knows.
                            val action = remoteActions.getValue(key)
                            // Chooses an illustration per key, for example "trip" gives ANALYSIS
                            // and "violations" gives POLICE. Keys mapped to null, such as
                            // "reminder", fall back to RemoteKey's icon badge.
                            RemoteKey(action, when (key) { "analysis", "trip", "passport" -> ServiceArt.ANALYSIS; "fuel", "insurance", "service" -> ServiceArt.SERVICE; "violations" -> ServiceArt.POLICE; else -> null },
                                Modifier.weight(1f).zIndex(if (draggedKey == key) 1f else 0f)
                                    .onGloballyPositioned { bounds[key] = it.boundsInRoot() }
                                    .graphicsLayer { if (draggedKey == key) { translationX = dragOffset.x; translationY = dragOffset.y; alpha = .85f } }
                                    .pointerInput(order, key) {
                                        // The pointer input restarts when order or key changes, so
                                        // the indices computed at drag end always come from the
                                        // current order.
                                        detectDragGesturesAfterLongPress(
                                            onDragStart = { draggedKey = key; dropStart = bounds[key]?.center ?: Offset.Zero; dragOffset = Offset.Zero; haptics.performHapticFeedback(HapticFeedbackType.LongPress) },
                                            onDrag = { change, delta -> change.consume(); dragOffset += delta },
                                            onDragEnd = {
                                                val release = dropStart + dragOffset
                                                val target = bounds.entries.firstOrNull { it.key != key && it.key in order && it.value.contains(release) }?.key
                                                if (target != null) runCatching { store.move(order.indexOf(key), order.indexOf(target)) }.onSuccess { layoutVersion++ }
                                                draggedKey = null; dragOffset = Offset.Zero
                                            },
                                            onDragCancel = { draggedKey = null; dragOffset = Offset.Zero },
                                        )
                                    },
                                if (key == "reminder") "reminder" else if (key == "history") "history" else if (key == "assistant") "assistant" else "") {
                                dispatch(key)
                            }
                        }
                    }
                }
            }
        }
        // The music card always routes to "music", with or without a car.
        Surface({ onRoute("music") }, shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, line), modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(RoadPaper), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.QueueMusic, null, Modifier.size(23.dp), tint = RoadOrange) }
                Text("مدیریت موزیک ماشین", Modifier.weight(1f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                Icon(Icons.Rounded.ChevronLeft, null, Modifier.size(18.dp), tint = muted)
            }
        }
        // With no car, the due card opens the editor; otherwise it routes to "upcoming".
        Surface({ if (car == null) onEdit() else onRoute("upcoming") }, shape = RoundedCornerShape(17.dp), color = Color(0xFFFFF1E6), modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(11.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.EventAvailable, null, Modifier.size(21.dp), tint = RoadOrange)
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // Uses the top item's title when there is one; otherwise it shows one of two fixed
                // prompts, depending on whether a car is selected.
                Text(top?.record?.text("title") ?: if (car == null) "سرویس و سوابق، بعد از معرفی ماشین" else "موعد بعدی را ثبت کن", fontSize = 11.sp, fontWeight = FontWeight.Medium)
                // The due line is drawn only when an upcoming item exists.
                top?.let { Text(dueText(it), color = muted, fontSize = 10.sp) }
                }
            }
        }
    }
    // The editor's change callback bumps layoutVersion so order and favorite are re-read; its
    // dismiss callback clears editing.
    if (editing) RemoteLayoutEditor(store, { layoutVersion++ }) { editing = false }
    // The sheet also requires a car, so it disappears if the car becomes null while instruments is
    // still true.
    if (instruments && car != null) ModalBottomSheet(onDismissRequest = { instruments = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = RoadPaper) {
        // The height is capped at 620dp and the content scrolls, so a long cockpit stays inside
        // the sheet.
        Column(Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            GarageCockpit(car, {
                    // Close the sheet before opening the car editor.
                    instruments = false; onEdit()
                })
            TextButton({ instruments = false }, Modifier.align(Alignment.CenterHorizontally)) { Text("بستن", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Draws one remote key as a pressable tile that fills its row's height. It shows an illustration
 * when art is given; otherwise it shows an orb for the assistant iconKey or an icon badge, with
 * the label underneath. The test tag joins iconKey and label.
 */
@Composable private fun RemoteKey(label: String, art: ServiceArt?, modifier: Modifier = Modifier, iconKey: String = "", onClick: () -> Unit) = StudioPressable(onClick, modifier.fillMaxHeight().testTag("remote-key-$iconKey$label"), Color(0xFFF7F8FC), RoundedCornerShape(17.dp)) {
    // The 89dp minimum height keeps short labels from shrinking a tile below the others in its
    // row.
    Column(Modifier.fillMaxWidth().heightIn(min = 89.dp).background(Brush.verticalGradient(listOf(Color.White, Color(0xFFE9EEF5)))).padding(horizontal = 5.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (art != null) ServiceIllustration(art, Modifier.size(36.dp))
        else if (iconKey == "assistant") Box(Modifier.size(36.dp).clip(CircleShape).background(RoadInk), contentAlignment = Alignment.TopStart) { CompanionOrb(Modifier.fillMaxSize(), false) }
        else Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(if (iconKey == "history") Color(0xFFE2EAF8) else Color(0xFFFFE5CD)), contentAlignment = Alignment.Center) { Icon(if (iconKey == "history") Icons.Rounded.FolderOpen else Icons.Rounded.NotificationsActive, null, Modifier.size(23.dp), tint = if (iconKey == "history") RoadBlue else RoadOrange) }
        // Labels wrap to at most two lines, and that wrap is what can make one tile taller than
        // its row neighbours.
        Text(label, color = RoadInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, lineHeight = 18.sp)
    }
}
