/*
 * Marks whether an intro is new, playing or done.
 */
package ir.ellaro.car

enum class IntroPhase { NEW, PLAYING, DONE }
