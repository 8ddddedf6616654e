package ir.ellaro.car

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CareHubScreen(onAsk: (String) -> Unit) {
    // `selected` and `problem` each drive a bottom sheet. Opening one always clears the other, so
    // at most one sheet is shown at a time.
    val selected = remember { mutableStateOf<CareGuide?>(null) }
    val problem = remember { mutableStateOf("") }
    // Reset to false each time a problem is opened, so the safe-stop box must be ticked again for
    // every problem before the assistant button is enabled.
    val stopped = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(roadPaper).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RoadHeader(
            "نشانه‌ها را بشناس.",
            "راهنمای پایه همیشه رایگان است؛ حتی آفلاین.",
            RoadScene.PROBLEM
        )

        Text("چراغ‌های پشت‌آمپر", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        careGuides.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { guide ->
                    Surface(
                        onClick = {
                            problem.value = ""
                            selected.value = guide
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(22.dp),
                        color = if (selected.value == guide) Color(0xFFFFE9DF) else Color.White,
                        border = BorderStroke(
                            1.dp,
                            if (selected.value == guide) roadOrange else line
                        )
                    ) {
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Urgent guides use the red tint and the rest use amber. The sheet
                            // glyph and the urgency text follow the same `urgent` flag.
                            DashboardGlyph(
                                guide.id,
                                Modifier.size(52.dp),
                                if (guide.urgent) Color(0xFFB43C2A) else Color(0xFFB97513)
                            )
                            Text(guide.title, fontWeight = FontWeight.Bold)
                            Small(guide.urgency)
                        }
                    }
                }
                // With an odd number of guides, the last row holds one card. The spacer takes the
                // other weight so that card stays half width, not full width. For example, 5
                // guides give rows of 2, 2 and 1.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The sheet stays open while a guide is selected. Dismissing it or pressing either button
        // sets `selected` back to null.
        selected.value?.let { guide ->
            ModalBottomSheet(
                onDismissRequest = { selected.value = null },
                containerColor = Color(0xFFF8FAFD)
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    DashboardGlyph(
                        guide.id,
                        Modifier.size(76.dp),
                        if (guide.urgent) Color(0xFFB43C2A) else Color(0xFFB97513)
                    )
                    Text(guide.title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(
                        guide.urgency,
                        color = if (guide.urgent) Color(0xFFB43C2A) else roadInk,
                        fontWeight = FontWeight.Bold
                    )
                    Text(guide.action, lineHeight = 27.sp)
                    Small(guide.question)
                    Primary("با دستیار بررسی می‌کنم", Icons.Rounded.AutoAwesome) {
                        // Closes the sheet before handing the prompt to `onAsk`, so it is not
                        // still open when the user returns to this screen.
                        selected.value = null
                        onAsk(
                            "دربارهٔ ${guide.title} راهنمایی کن. ${guide.question} ابتدا از من جزئیات بپرس؛ وضعیت ماشین من هنوز مشخص نیست."
                        )
                    }
                    TextButton(onClick = { selected.value = null }) {
                        Text("بستن")
                    }
                }
            }
        }

        Small(
            "نمادها نمایشی‌اند و شکل، رنگ و معنای دقیق در خودروها فرق می‌کند؛ دفترچهٔ خودروی تو مرجع اصلی است. روشن‌شدن برخی چراغ‌ها پیش از استارت می‌تواند آزمون اولیه باشد."
        )

        Heading("ماشینم مشکل پیدا کرده")
        // Tapping a problem closes any guide sheet and clears the earlier safe-stop confirmation
        // before opening the problem sheet.
        careProblems.forEach { text ->
            OutlinedButton(
                onClick = {
                    selected.value = null
                    stopped.value = false
                    problem.value = text
                },
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp)
            ) {
                Text(text)
            }
        }

        // An empty string means no problem sheet. Any blank entry in `careProblems` would
        // therefore never open one.
        if (problem.value.isNotBlank()) {
            ModalBottomSheet(
                onDismissRequest = { problem.value = "" },
                containerColor = Color(0xFFF8FAFD)
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Heading(problem.value)
                    Text(
                        "اگر در حرکت هستی، ابتدا در محل امن توقف کن. در صورت دود، بوی سوختن، نشت یا مشکل ترمز، ادامهٔ حرکت نده و کمک تخصصی بگیر. روی موتور داغ یا سیستم برق فشارقوی کار نکن.",
                        lineHeight = 25.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = stopped.value,
                            onCheckedChange = { stopped.value = it }
                        )
                        Text("در محل امن هستم", fontSize = 13.sp)
                    }
                    Primary(
                        "شروع پرسش‌های دستیار",
                        Icons.Rounded.AutoAwesome,
                        enabled = stopped.value
                    ) {
                        // The prompt is built before `problem` is cleared, because clearing it
                        // closes this sheet and would leave the prompt without the chosen problem.
                        val text =
                            "${problem.value}. در محل امن هستم. برای بررسی اولیه و میزان فوریت، سؤال‌های کوتاه و مرحله‌ای بپرس؛ تشخیص قطعی نده."
                        problem.value = ""
                        onAsk(text)
                    }
                }
            }
        }
        Small("این راهنما جای بازدید تعمیرکار را نمی‌گیرد. راهنمای اضطراری پشت اشتراک قفل نشده است.")
        Spacer(Modifier.height(20.dp))
    }
}
