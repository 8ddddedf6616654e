/*
 * Speaks a reply aloud, pausing any music first and setting a status message when the speaker
 * reports failure.
 */
package ir.ellaro.car

internal class SpeakAction(
    private val vm: CarViewModel,
    private val speaker: PersianSpeaker,
    private val content: String,
) : () -> Unit {
    override fun invoke() {
        // toggle runs only while music is playing or buffering, so here it pauses music and never
        // starts it.
        if (vm.music.playing || vm.music.buffering) vm.music.toggle()
        if (!speaker.speak(content)) {
            vm.status = "موتور صدای فارسی آماده نیست؛ از تنظیمات گفتار گوشی صدای فارسی نصب کن."
        }
    }
}
