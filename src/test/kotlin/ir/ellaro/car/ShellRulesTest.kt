/*
 * Tests the rules behind start-up and the garage deck without drawing a screen: two predicates
 * decide whether the animated intro shows and whether the starter sound may play, MotyarIntroState
 * holds the intro's phase, MotyarTourPolicy remembers a finished tour in SharedPreferences, and
 * RemoteLayoutStore keeps one key order and one favourite per space in a shared preferences file.
 * Robolectric gives a working SharedPreferences, so what one instance writes is read back by a
 * fresh instance over the same file.
 */
package ir.ellaro.car

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    /**
     * Each name opens its own preferences file in the Robolectric application context.
     */
    private fun prefs(name: String) = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test fun introSkipsForAnyBlockerAndTheStarterOnlyEarlyInAPlayingIntro() {
        // Any one blocker (intro switched off, animations off, a restored start or a music launch)
        // is enough to skip the intro.
        assertTrue(shouldShowMotyarIntro(enabled = true, animations = true, restored = false, openMusic = false))
        assertFalse(shouldShowMotyarIntro(enabled = false, animations = true, restored = false, openMusic = false))
        assertFalse(shouldShowMotyarIntro(enabled = true, animations = false, restored = false, openMusic = false))
        assertFalse(shouldShowMotyarIntro(enabled = true, animations = true, restored = true, openMusic = false))
        assertFalse(shouldShowMotyarIntro(enabled = true, animations = true, restored = false, openMusic = true))
        // Progress 0.47 passes and 0.48 fails, so the starter's cut-off lies between them; an
        // earlier play or a non-resumed screen blocks it at any progress.
        assertTrue(mayStartStarter(active = true, ready = true, played = false, progress = .47f, resumed = true))
        assertFalse(mayStartStarter(active = true, ready = true, played = false, progress = .48f, resumed = true))
        assertFalse(mayStartStarter(active = true, ready = true, played = true, progress = 0f, resumed = true))
        assertFalse(mayStartStarter(active = true, ready = true, played = false, progress = 0f, resumed = false))
        // only the first begin decides; a skipped intro is done at once
        val state = MotyarIntroState().apply { begin(false) }
        assertEquals(IntroPhase.DONE, state.phase)
        state.begin(true)
        assertEquals(IntroPhase.DONE, state.phase)
    }

    @Test fun tourIsOfferedOnlyWithoutACarUntilFinished() {
        // Uses the same MOTYAR_PREFS file as the app, so finish is written to disk and a new
        // policy built on it no longer offers the tour.
        val policy = MotyarTourPolicy(prefs(MOTYAR_PREFS))
        assertTrue(policy.shouldOffer(hasCar = false))
        assertFalse(policy.shouldOffer(hasCar = true))
        policy.finish()
        assertFalse(MotyarTourPolicy(prefs(MOTYAR_PREFS)).shouldOffer(hasCar = false))
    }

    @Test fun layoutStoreKeepsEachSpaceApartAndRepairsWhatItReads() {
        val prefs = prefs("remote-layout")
        val guest = RemoteLayoutStore(prefs, "guest")
        val user = RemoteLayoutStore(prefs, "u1")
        guest.move(0, 2)
        // Slot 5 is the last of six, so this puts fuel at the end.
        guest.replace(5, "fuel")
        guest.favorite("trip")
        assertEquals(listOf("reminder", "history", "service", "analysis", "violations", "fuel"), guest.order())
        assertEquals("trip", guest.favorite())
        assertEquals(RemoteLayoutStore.defaults, user.order())
        assertEquals("service", user.favorite())
        // replacing with a key already placed swaps the two slots instead of duplicating it
        guest.replace(0, "fuel")
        assertEquals(listOf("fuel", "history", "service", "analysis", "violations", "reminder"), guest.order())
        // out-of-range moves are ignored; unknown, repeated or missing stored keys fall back to defaults
        guest.move(0, 6)
        assertEquals("fuel", guest.order().first())
        // Written straight into the file to mimic damaged data: the first "trip" is kept, "bogus"
        // and the repeat are dropped, and the remaining five slots fill from defaults in order;
        // the unknown favourite falls back to "service".
        prefs.edit().putString("keys:u1", """["trip","bogus","trip"]""").putString("favorite:u1", "bogus").commit()
        assertEquals(listOf("trip") + RemoteLayoutStore.defaults.take(5), user.order())
        assertEquals("service", user.favorite())
        prefs.edit().putString("keys:u1", "not json").commit()
        assertEquals(RemoteLayoutStore.defaults, user.order())
        // reset clears both the order and the favourite, but only for the guest's keys.
        guest.reset()
        assertEquals(RemoteLayoutStore.defaults, guest.order())
        assertEquals("service", guest.favorite())
    }
}
