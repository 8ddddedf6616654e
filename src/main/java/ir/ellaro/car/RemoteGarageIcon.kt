/*
 * Shows an add icon when no car record exists and a tune icon otherwise, tinted RoadOrange, with a
 * matching content description.
 */
package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun RemoteGarageIcon(car: Record?) {
    Icon(
        if (car == null) Icons.Rounded.Add else Icons.Rounded.Tune,
        if (car == null) "معرفی خودرو" else "ویرایش خودرو",
        tint = RoadOrange,
    )
}
