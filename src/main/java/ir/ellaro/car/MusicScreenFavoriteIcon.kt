/*
 * Shows a filled or outlined bookmark, tinted RoadOrange, depending on whether id is in favorites,
 * with a matching content description.
 */
package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Bookmark icon reflecting whether the track is among the favorites.
@Composable
internal fun MusicScreenFavoriteIcon(
    favorites: Set<String>,
    id: String
) {
    // The icon and the description each test membership on their own, so they always agree, and
    // any id missing from the set gets the outlined form.
    Icon(
        imageVector = if (id in favorites) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
        contentDescription = if (id in favorites) "حذف نشان آهنگ" else "نشان کردن آهنگ",
        tint = RoadOrange
    )
}
