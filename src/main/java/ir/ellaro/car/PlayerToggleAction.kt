/*
 * Wraps toggling the given player as a no-argument function value.
 */
package ir.ellaro.car

internal class PlayerToggleAction(private val player: MusicSessionState) : () -> Unit {
    override fun invoke() { player.toggle() }
}
