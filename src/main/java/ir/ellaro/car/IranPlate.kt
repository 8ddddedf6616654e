package ir.ellaro.car

/**
 * A plate is complete only with a two-digit region.
 */
data class IranPlate(val first: String = "", val letter: String = "", val last: String = "", val region: String = "") {
    val complete get() = first.length == 2 && letter in PlateLetters && last.length == 3 && region.length == 2
    val empty get() = first.isEmpty() && letter.isEmpty() && last.isEmpty() && region.isEmpty()
    val number get() = first + letter + last
    fun display() = if (empty) "" else "$first $letter $last ایران $region"
    companion object {
        // Unifies Arabic letter forms, drops the country word and separators, then splits the plate parts.
        fun parse(raw: String): IranPlate {
            val s = raw.digits().replace("ي", "ی").replace("ك", "ک").replace("ایران", "").replace(Regex("[\\s\u0640-]"), "")
            // The region takes zero to two digits, so a plate without one parses but is not
            // complete. Any other shape gives the empty plate.
            val m = Regex("^([0-9]{2})([آ-ی])([0-9]{3})([0-9]{0,2})$").matchEntire(s) ?: return IranPlate()
            return IranPlate(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4])
        }
    }
}
