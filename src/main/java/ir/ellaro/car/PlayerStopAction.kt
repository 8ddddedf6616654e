/*
 * Wraps stopping the given player as a no-argument function value.
 */
package ir.ellaro.car

internal class PlayerStopAction(private val player: MusicSessionState) : () -> Unit {
    override fun invoke() { player.stop() }
}
