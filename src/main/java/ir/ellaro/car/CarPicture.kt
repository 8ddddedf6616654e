package ir.ellaro.car

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * The car's own photo from its base64 "photo" field, cropped to fill the given box. Like the
 * vehicle card, everything up to the first comma (a data-URI header) is dropped; a photo that does
 * not decode draws nothing, so callers keep their own placeholder for a blank one.
 */
@Composable
fun CarPicture(car: Record, modifier: Modifier = Modifier) {
    val photo = car.text("photo")
    // Decoded once per photo value rather than on every recomposition.
    val bitmap = remember(photo) { dataImage(photo) }
    bitmap?.let { Image(it, "تصویر خودرو", modifier, contentScale = ContentScale.Crop) }
}

/** A base64 image after its data-URI header (up to the first comma); null when it does not decode. */
internal fun dataImage(image: String): ImageBitmap? = runCatching {
    val data = Base64.decode(image.substringAfter(','), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
}.getOrNull()
