/*
 * Offers the tour to users without a car until finish() stores the "seen" flag.
 */
package ir.ellaro.car

import android.content.SharedPreferences

internal class MotyarTourPolicy(private val prefs: SharedPreferences) {
    fun shouldOffer(hasCar: Boolean) = !hasCar && !prefs.getBoolean("seen", false)
    fun finish() { prefs.edit().putBoolean("seen", true).apply() }
}
