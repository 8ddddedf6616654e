/*
 * Models an Iranian licence plate as four text parts, parses stored strings into it, and draws
 * both a read-only badge and an editable plate. IranPlateEditor holds no plate of its own: each
 * keystroke or letter pick sends a copied IranPlate to onChange, and the caller must pass that
 * value back in. SavedPlateEditor sits between a stored string and the editor. It parses the
 * string once on entry and writes display() text back on every change. Both views force a
 * left-to-right layout so the parts keep plate order in any locale.
 */
package ir.ellaro.car

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Parts are kept exactly as given, with no length checks here; complete and empty judge them
 * below, and each editor field passes its input through numericInput with that part's length.
 */
data class IranPlate(val first: String = "", val letter: String = "", val last: String = "", val region: String = "") {
    /**
     * True only for lengths two, one and three and two, with the letter taken from PlateLetters'
     * Persian forms; a plate parsed without its region code, such as "12ب345", is not complete.
     */
    val complete get() = first.length == 2 && letter in PlateLetters.map { it.persian } && last.length == 3 && region.length == 2
    val empty get() = first.isEmpty() && letter.isEmpty() && last.isEmpty() && region.isEmpty()
    /**
     * The plate without its region: first "12", letter "ب", last "345" gives "12ب345".
     */
    val number get() = first + letter + last
    /**
     * Spaced text with the country word before the region, e.g. "12 ب 345 ایران 67". parse strips
     * the spaces and that word, so a full plate reads back unchanged. A partial one, such as first
     * "1" alone, fails the parse and reads back empty.
     */
    fun display() = if (empty) "" else "$first $letter $last ایران $region"
    companion object {
        // Unifies Arabic letter forms, drops the country word and separators, then splits the plate parts.
        fun parse(raw: String): IranPlate {
            // The pattern below accepts only ASCII 0-9, so a digit still in another script after
            // digits() makes the parse fail. Tatweel and hyphens are stripped along with
            // whitespace.
            val s = raw.digits().replace("ي", "ی").replace("ك", "ک").replace("ایران", "").replace(Regex("[\\s\u0640-]"), "")
            // Text that is not two digits, one character in the آ..ی code range, three digits and
            // up to two more digits yields an empty plate; the letter is not checked against
            // PlateLetters here. Example: "12ب345ایران67" becomes "12ب34567" and splits into "12",
            // "ب", "345", "67".
            val m = Regex("^([0-9]{2})([آ-ی])([0-9]{3})([0-9]{0,2})$").matchEntire(s) ?: return IranPlate()
            return IranPlate(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4])
        }
    }
}

/**
 * A 32 dp blue strip that fills its parent's height, padded 5 dp top and bottom; SpaceBetween puts
 * the flag at the top and the I.R./IRAN captions at the bottom.
 */
@Composable
private fun IranBand(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxHeight().width(32.dp).background(Color(0xFF163B99))
            .padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Image(
            painter = painterResource(R.drawable.iran_flag),
            contentDescription = "پرچم ایران",
            modifier = Modifier
                .width(25.dp)
                .aspectRatio(1.5f)
                .testTag("iran-flag")
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text("I.R.", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold, lineHeight = 10.sp)
            Text("IRAN", color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold, lineHeight = 9.sp)
        }
    }
}

/**
 * Read-only plate drawn at a fixed 236 × 51 dp, with the band on the left and the region box on
 * the right. All children merge into one accessibility node, described as the word پلاک followed
 * by fa(display()).
 */
@Composable
fun PlateBadge(plate: IranPlate, modifier: Modifier = Modifier) {
    // Plates are always laid out left to right, even in RTL locales
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier.width(236.dp).height(51.dp).clip(RoundedCornerShape(5.dp))
                .background(Color.White).border(1.dp, ink, RoundedCornerShape(5.dp)).semantics(mergeDescendants = true) { contentDescription = "پلاک ${fa(plate.display())}" },
            verticalAlignment = Alignment.CenterVertically
        ) {
            IranBand()
            Row(
                Modifier.weight(1f).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // The two digit groups go through fa(), while the letter is shown unchanged.
                Text(fa(plate.first), color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("plate-first"))
                Text(plate.letter, color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("plate-letter"))
                Text(fa(plate.last), color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("plate-last"))
            }
            // The region box is a fixed 39 dp wide with its own border, and stacks the country
            // word over the region code.
            Column(Modifier.width(39.dp).fillMaxHeight().border(1.dp, ink), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text("ایران", color = ink, fontSize = 9.sp)
                Text(fa(plate.region), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Focus moves in plate order: two first digits open the letter menu, and picking a letter focuses
 * the three-digit field. Three digits there then focus the region field. Every change is reported
 * as value.copy(...) of the current value, so if the caller does not feed the result back, the
 * fields show no input.
 */
@Composable
fun IranPlateEditor(
    value: IranPlate,
    onChange: (IranPlate) -> Unit,
    enabled: Boolean = true
) {
    // Index 0 is the first-digits field, 1 the three-digit field and 2 the region field;
    // remembered so the same requesters survive recomposition.
    val focus = remember { List(3) { FocusRequester() } }
    // Set by the letter button and by completing the first digits; cleared on dismiss or on a
    // pick.
    var menuExpanded by remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            Modifier.fillMaxWidth().height(84.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFFCFCFE)).border(1.5.dp, ink, RoundedCornerShape(12.dp)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IranBand()
            PlateDigits(value.first, 2, "دو رقم اول پلاک", Modifier.weight(1f).focusRequester(focus[0]), enabled) { input ->
                onChange(value.copy(first = input))
                // Opens the menu each time the filtered input comes back at exactly two
                // characters, including after deleting one and typing it again.
                if (input.length == 2) menuExpanded = true
            }
            // TopStart anchors the dropdown to this 48 dp letter slot.
            Box(Modifier.width(48.dp), contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { menuExpanded = true },
                    modifier = Modifier.fillMaxWidth().height(60.dp).semantics { contentDescription = "حرف پلاک" },
                    enabled = enabled,
                    contentPadding = PaddingValues(0.dp)
                ) {
                    AppText(value.letter, color = ink, fontSize = 27.sp, fontWeight = FontWeight.Bold)
                }
                // Capped at 260 dp tall, so a longer letter list scrolls inside the menu.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }, modifier = Modifier.heightIn(max = 260.dp)) {
                    // Each entry shows both letter names. A pick closes the menu, stores the
                    // Persian form and moves focus to the three-digit field.
                    PlateLetters.forEach { choice ->
                        DropdownMenuItem(
                            text = { AppText(t("plate.letter_named", choice.persian, choice.english)) },
                            onClick = {
                                menuExpanded = false
                                onChange(value.copy(letter = choice.persian))
                                focus[1].requestFocus()
                            }
                        )
                    }
                }
            }
            // Weight 1.4 against 1 for the first field gives the three-digit group more width.
            PlateDigits(value.last, 3, "سه رقم پلاک", Modifier.weight(1.4f).focusRequester(focus[1]), enabled) { input ->
                onChange(value.copy(last = input))
                // Only a full three-character entry moves focus on to the region code.
                if (input.length == 3) focus[2].requestFocus()
            }
            Column(Modifier.width(54.dp).fillMaxHeight().border(1.dp, ink), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("ایران", modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp)
                // The last field in the chain; filling it moves focus nowhere else.
                PlateDigits(value.region, 2, "کد ایران", Modifier.weight(1f).fillMaxWidth().focusRequester(focus[2]), enabled) { input -> onChange(value.copy(region = input)) }
            }
        }
    }
}

/**
 * One digit field of fixed length count. Input goes through numericInput(it, count) before
 * reaching the caller, and is shown through fa() with OffsetMapping.Identity. That mapping keeps
 * cursor positions one-to-one, so fa() must leave the text length unchanged. While value is empty
 * the decoration box shows count bullets, e.g. "•••" for the three-digit group.
 */
@Composable
private fun PlateDigits(
    value: String,
    count: Int,
    description: String,
    modifier: Modifier,
    enabled: Boolean,
    onValueChange: (String) -> Unit
) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(numericInput(it, count)) },
        modifier = modifier.heightIn(min = 48.dp).semantics { contentDescription = description },
        enabled = enabled,
        textStyle = TextStyle(color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
        singleLine = true,
        visualTransformation = VisualTransformation { TransformedText(AnnotatedString(fa(it.text)), OffsetMapping.Identity) },
        cursorBrush = SolidColor(accent),
        decorationBox = { inner -> Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) { if (value.isEmpty()) Text("•".repeat(count), color = Color(0xFFABB7CD)); inner() } }
    )
}

/**
 * Bridges a stored plate string and IranPlateEditor: edits are kept in local state and written
 * back as display() text, and clearing writes "".
 */
@Composable
fun SavedPlateEditor(raw: String, onChange: (String) -> Unit) {
    // Parsed once when first composed; a later change to raw from outside does not reset the
    // editor.
    var value by remember { mutableStateOf(IranPlate.parse(raw)) }
    Small("پلاک ملی ایران · اختیاری")
    // When stored text does not parse, the editor starts empty, and this line shows that old text
    // so the user still sees it.
    if (raw.isNotBlank() && IranPlate.parse(raw).empty) Small("پلاک قبلی: ${fa(raw)}")
    IranPlateEditor(
        value = value,
        onChange = {
            value = it
            onChange(it.display())
        }
    )
    // The remove button appears only while some part is filled, and clears both the local plate
    // and the stored string.
    if (!value.empty) TextButton({
        value = IranPlate()
        onChange("")
    }) { AppText("حذف پلاک") }
}
