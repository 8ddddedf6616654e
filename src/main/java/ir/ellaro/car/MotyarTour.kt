/*
 * Shows a full-height modal bottom sheet that introduces the feature with a three-page swipeable
 * tour, a title header, and buttons to add a car or skip. One pager state drives the pager, the
 * dot indicators and the next button, and a remembered coroutine scope runs their scroll calls.
 * TourSlide draws each page by looking up the two private text lists by page index and choosing an
 * icon by the same index. TourReplayAction is a separate button that hands its tap to the caller,
 * for example to show the sheet again.
 */
package ir.ellaro.car

import android.animation.ValueAnimator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The sheet keeps no visibility flag of its own, so it stays on screen as long as it is composed.
 * The hasCar flag only changes the labels of the two action buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MotyarIntroSheet(hasCar: Boolean, onAdd: () -> Unit, onSkip: () -> Unit) {
    // The page count of 3 is written here, in repeat(3) and in the % 3 below. TourSlide indexes
    // tourTitles and tourDetails by page, so a larger count without longer lists would throw
    // IndexOutOfBoundsException.
    val pager = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // Opens straight to full height instead of stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap on the scrim calls onSkip, so it acts the same as the outlined skip
    // button.
    ModalBottomSheet(
        onDismissRequest = onSkip,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = Color(0xFFF5F8FD).copy(alpha = .96f),
        scrimColor = RoadInk.copy(alpha = .32f),
    ) {
        // Caps the sheet content at 660dp and makes it scroll, so the lower buttons stay reachable
        // on short screens or with large fonts.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 660.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MotyarMark(Modifier.size(41.dp))
                Column {
                    Text(
                        "موتیار",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                    )
                    Small("یه جای اختصاصی برای ماشینت")
                }
            }
            Text(
                "گاراژت، همیشه همراهته.",
                color = RoadInk,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 33.sp,
            )
            // The fixed 190dp height keeps every slide the same size whatever the length of its
            // text, because TourSlide fills its whole page with fillMaxSize.
            HorizontalPager(
                pager,
                Modifier
                    .fillMaxWidth()
                    .height(190.dp),
                pageSpacing = 10.dp
            ) { page ->
                TourSlide(page)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Page indicator dots; tapping one jumps to its page
                    repeat(3) { page ->
                        Surface(
                            onClick = {
                                scope.launch {
                                    // areAnimatorsEnabled returns false when the system animator
                                    // duration scale is zero, as with the remove-animations
                                    // setting. In that case the pager jumps to the page without
                                    // animating.
                                    if (ValueAnimator.areAnimatorsEnabled()) {
                                        pager.animateScrollToPage(page)
                                    } else {
                                        pager.scrollToPage(page)
                                    }
                                }
                            },
                            modifier = Modifier.size(10.dp),
                            shape = CircleShape,
                            color = if (page == pager.currentPage) RoadOrange else Color(
                                0xFFCCD5E2
                            ),
                        ) {}
                    }
                }
                TextButton(onClick = {
                    scope.launch {
                        // The index wraps around: from page 2, (2 + 1) % 3 = 0 returns to the
                        // first page. That is why the label below switches to a different text
                        // when currentPage is 2.
                        val next = (pager.currentPage + 1) % 3
                        if (ValueAnimator.areAnimatorsEnabled()) {
                            pager.animateScrollToPage(next)
                        } else {
                            pager.scrollToPage(next)
                        }
                    }
                }) { Text(if (pager.currentPage == 2) "از اول ببین" else "بعدی") }
            }
            Primary(
                if (hasCar) "افزودن خودروی دیگر" else "ماشینمو معرفی کنم",
                Icons.Rounded.DirectionsCar,
                onClick = onAdd
            )
            OutlinedButton(
                onClick = onSkip,
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(17.dp)
            ) { Text(if (hasCar) "ورود به خانه" else "فعلاً وارد خانه می‌شم") }
            Small("معرفی خودرو اختیاری است؛ سوابق محلی نیاز به خرید اشتراک ندارند.")
        }
    }
}

/**
 * Expects page to be 0, 1 or 2. The icon choice falls back to its else branch for any other value,
 * but the text lookups would throw.
 */
@Composable
private fun TourSlide(page: Int) {
    Column(
        Modifier
            .fillMaxSize()
            .semantics(mergeDescendants = true) {}
            .clip(RoundedCornerShape(27.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.surface,
                        Color(0xFFEAF5F4)
                    )
                )
            )
            .border(1.dp, Color(0xFFE5ECEE), RoundedCornerShape(27.dp))
            .padding(25.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(Modifier.size(66.dp), shape = CircleShape, color = softOrange) {
            // The null content description marks the icon as decorative, so only the two texts are
            // announced.
            Icon(
                when (page) {
                    0 -> Icons.Rounded.Schedule; 1 -> Icons.Rounded.History; else -> Icons.Rounded.AutoAwesome
                },
                null,
                Modifier.padding(16.dp),
                tint = RoadOrange
            )
        }
        Text(
            tourTitles[page],
            color = roadGreen,
            fontWeight = FontWeight.Bold,
            fontSize = 19.sp,
            textAlign = TextAlign.Center
        )
        Text(
            tourDetails[page],
            color = roadMuted,
            textAlign = TextAlign.Center,
            lineHeight = 30.sp,
            fontSize = 14.sp
        )
    }
}

/**
 * Draws a full-width outlined button that only forwards its tap to onShow and keeps no state of
 * its own.
 */
@Composable
fun TourReplayAction(onShow: () -> Unit) {
    OutlinedButton(
        onClick = onShow, Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)
    ) { Text("خوش‌آمدگویی و راهنما", modifier = Modifier.padding(vertical = 3.dp)) }
}

/**
 * The entries pair up by index with tourDetails and with the icon order in TourSlide, so
 * reordering one list means reordering the others.
 */
private val tourTitles =
    listOf("موعدها یادت می‌ماند", "سوابق، یک‌جا می‌ماند", "دستیار با اطلاعات ماشینت کمک می‌کند")
private val tourDetails = listOf(
    "تاریخ و کارکرد سرویس بعدی را ثبت کن تا برای پیگیری آماده باشد.",
    "سرویس‌ها، بیمه و کارکرد هر ماشین را در پروندهٔ خودش نگه دار.",
    "با اجازهٔ تو، دستیار از سوابق ثبت‌شده برای بررسی دقیق‌تر کمک می‌گیرد."
)
