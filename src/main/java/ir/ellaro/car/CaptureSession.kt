/*
 * Module-internal mutable holder for a capture session's id and consent, both starting at zero.
 */
package ir.ellaro.car

internal class CaptureSession {
    var id: Long = 0
    var consent: Long = 0
}
