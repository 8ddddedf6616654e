/*
 * Drives MainActivity through Robolectric and the Compose test rule across start-up, home routing,
 * the garage deck, the cockpit view, intro settings and the welcome tour. Each test launches the
 * activity with start, which first tears down any earlier one, then waits for text in the
 * semantics tree and checks CarViewModel's route, editing or auth state, or the preferences files
 * the screens write. AppRule wraps the Compose rule and exposes a server that hands out sign-in
 * codes; car seeds a vehicle through the repository before or during a run. Turning
 * mainClock.autoAdvance off around a start freezes animation time, so the intro can be checked
 * before it ends by itself.
 */
package ir.ellaro.car

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/** Android loads a SoundPool sample in the background, then calls back; Robolectric never does, so this reports each load done. */
@Implements(SoundPool::class)
class LoadingSoundPool : ShadowSoundPool() {
    /**
     * The real shadow still assigns the sample id; posting the done callback to the main looper
     * instead of calling it inline lets load return that id before the callback fires, matching
     * the device order.
     */
    @Implementation override fun load(context: Context, resId: Int, priority: Int): Int =
        super.load(context, resId, priority).also { Handler(Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) } }
}

/** Jobs 1-6 (start, home, garage deck, cockpit, intro settings, welcome tour) through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingSoundPool::class])
class ShellTest {
    /**
     * Order 0 makes AppRule the outer rule, so its setup finishes before the Compose rule and any
     * activity start, and its teardown runs after theirs.
     */
    @get:Rule(order = 0) val app = AppRule()
    /**
     * The empty rule launches nothing itself; it finds whatever content the activity built by
     * start sets.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<CarApp>()
    /**
     * Null while no activity runs; start and stop keep at most one alive.
     */
    private var activity: ActivityController<MainActivity>? = null

    @After fun close() { stop() }

    /**
     * Runs the controller down through pause, stop and destroy in lifecycle order, so each start
     * is a fresh launch.
     */
    private fun stop() { activity?.pause()?.stop()?.destroy(); activity = null }

    /** A new start of the app; saved state makes it a restored one. */
    private fun start(music: Boolean = false, saved: Bundle? = null) {
        stop()
        val intent = Intent(context, MainActivity::class.java).apply { if (music) putExtra("open_music", true) }
        // setup drives the activity to resumed and visible; passing a bundle, even an empty one,
        // hands onCreate saved state, which is what makes the start count as restored.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).let { if (saved == null) it.setup() else it.setup(saved) }
    }

    /**
     * Asks the current activity's store, so this is the same CarViewModel the screens use, and
     * writing its route navigates them.
     */
    private fun vm() = ViewModelProvider(activity!!.get())[CarViewModel::class.java]
    private fun route() = vm().route.value
    /**
     * Fetching the nodes instead of asserting lets a missing text return false, so has works both
     * in checks and in waits.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws if the text is still absent after 10 seconds.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) { has(text) }
    /**
     * Role.Tab tells the dock tab apart from home content that shares its label, such as the
     * "حساب" item clicked after the home tab.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    private val notTab = SemanticsMatcher("not a tab") { it.config.getOrNull(SemanticsProperties.Role) != Role.Tab }
    /**
     * Excluding tabs makes a label shared with the dock hit the content node; scrolling first
     * reaches items below the fold, and waiting for idle lets the route settle before the caller
     * reads it.
     */
    private fun click(text: String, substring: Boolean = false) { compose.onNode(hasText(text, substring) and notTab).performScrollTo().performClick(); compose.waitForIdle() }

    /** Lets the intro end and waits for home, skipping the tour where it is offered (a first start without a car). */
    private fun home(tour: Boolean = false) {
        // Home counts as ready only once its header text shows and recordsLoaded is set; with tour
        // the leave-tour button must also be on screen before it is pressed.
        compose.waitUntil(10_000) { has("گاراژ من") && vm().recordsLoaded && (!tour || has("فعلاً وارد خانه می‌شم")) }
        if (tour) compose.onNodeWithText("فعلاً وارد خانه می‌شم").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * runBlocking returns the saved record, whose id the cockpit test compares with the edited
     * one; the default mileage 12500 is what the cockpit shows as ۱۲٬۵۰۰.
     */
    private fun car(data: JSONObject = JSONObject().put("title", "پژو ۲۰۶").put("mileage", 12500).put("plate", "12ب34567").put("photo", PNG)) =
        runBlocking { context.repo.save("car", "", data) }

    @Test fun theIntroPlaysOrIsSkippedAndRestoredOrMusicStartsSkipIt() {
        // With the clock frozen the intro cannot run out, so its skip button is still there to
        // find.
        compose.mainClock.autoAdvance = false
        start()
        compose.onNodeWithText("رد کردن").assertExists()
        // the 1.9 s intro ends by itself, and the light screens after it get dark bar icons back
        compose.mainClock.advanceTimeBy(2_500)
        compose.mainClock.autoAdvance = true
        // The first start has no car, so the tour is offered and must be left.
        home(tour = true)
        assertEquals("home", route())
        val window = activity!!.get().window
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        compose.mainClock.autoAdvance = false
        start()
        // Pressing skip ends the intro with the clock still frozen, so home comes from the skip,
        // not from time passing.
        compose.onNodeWithText("رد کردن").performClick()
        compose.mainClock.autoAdvance = true
        awaitText("گاراژ من")
        assertEquals("home", route())
        compose.mainClock.autoAdvance = false
        // An empty bundle is enough to mark the start as restored.
        start(saved = Bundle())
        // Checked with the clock still frozen, so the missing skip button cannot be an intro that
        // already ended.
        assertFalse(has("رد کردن"))
        compose.mainClock.autoAdvance = true
        awaitText("گاراژ من")
        // opened from the music notification: no intro, the music sheet over home
        compose.mainClock.autoAdvance = false
        start(music = true)
        assertFalse(has("رد کردن"))
        compose.mainClock.autoAdvance = true
        awaitText("پخش با بستن پنل ادامه دارد")
        assertEquals("home", route())
        // the notification tapped while the app runs reaches it through onNewIntent
        start()
        // The tour was left at the first start and is not offered again, so home waits without it.
        home()
        assertFalse(has("پخش با بستن پنل ادامه دارد"))
        // newIntent hands the extra to the running activity without a restart.
        activity!!.newIntent(Intent(context, MainActivity::class.java).putExtra("open_music", true))
        awaitText("پخش با بستن پنل ادامه دارد")
    }

    @Test fun homeRoutesEachTileAndTheDockMarksTheTabOfASubPage() {
        start()
        home(tour = true)
        // signed out and without a car, home offers login and adding one
        click("ورود")
        assertTrue(vm().auth.visible)
        // Hiding the auth sheet through the view model on the UI thread closes it without touching
        // its buttons.
        compose.runOnIdle { vm().auth.visible = false }
        click("معرفی خودرو")
        assertEquals("vehicle-new", route())
        // The car is saved while the app is open; going back to the home tab then shows its title.
        car()
        tab("خانه").performClick()
        awaitText("پژو ۲۰۶")
        // Tile label to expected route; several tiles lead to the same route, such as garage.
        val routes = listOf(
            "ورود به گاراژ" to "garage", "قدم بعدیِ ماشینت" to "upcoming", "تایپ کنم" to "assistant",
            "چراغ‌های هشدار" to "care", "ماشینم مشکل داره" to "symptoms", "تحلیل خودرو" to "analysis", "خلافی خودرو" to "violations",
            "سابقه" to "reports", "کارت ماشین من" to "vehicle-card", "سوابق سرویس" to "garage", "پشتیبانی" to "support", "اشتراک پلاس" to "membership",
        )
        for ((label, expected) in routes) {
            // Every round starts from the home tab so the tile is on screen; the label doubles as
            // the assertion message to name a failing tile.
            tab("خانه").performClick(); compose.waitForIdle()
            // Only this label is matched as a substring, since its tile's text holds more than the
            // word.
            click(label, substring = label == "سابقه")
            assertEquals(label, expected, route())
        }
        tab("خانه").performClick()
        click("حساب")
        assertEquals("account", route())
        tab("خانه").performClick()
        click("شروع گفتگو")
        assertEquals("assistant", route())
        // sub-pages mark their tab
        for ((page, tabLabel) in listOf("support" to "حساب", "garage" to "خانه", "analysis" to "دستیار")) {
            // Setting a sub-page route directly checks that the dock selects the tab it belongs
            // to.
            compose.runOnIdle { vm().route.value = page }
            tab(tabLabel).assertIsSelected()
        }
        tab("خانه").performClick()
        // The compact radio card opens the music sheet over home and leaves the route unchanged.
        compose.onNodeWithTag("compact-radio-card").performScrollTo().performClick()
        awaitText("پخش با بستن پنل ادامه دارد")
        assertEquals("home", route())
        tab("دستیار").performClick(); compose.waitForIdle()
        assertEquals("assistant", route())
        tab("حساب").performClick(); compose.waitForIdle()
        assertEquals("account", route())
        tab("خانه").performClick(); compose.waitForIdle()
        assertEquals("home", route())
    }

    /**
     * Deck keys carry test tags beginning "remote-key-", so a home tile or other text with the
     * same label never matches.
     */
    private fun deckKey(label: String) = compose.onNode(SemanticsMatcher("a remote key") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("remote-key-") == true } and hasText(label))

    /** The editor's favourite list is one radio button per action, in remoteActions' order. */
    private fun favourite(key: String) = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[remoteActions.keys.indexOf(key)].performScrollTo().performClick()

    @Test fun garageKeysRouteAndTheLayoutIsKeptPerSpaceAcrossARestart() {
        // Seeding the car before the start gives a first screen with a car, so no tour is offered.
        car()
        start()
        home()
        for ((label, expected) in listOf("یادآورها" to "upcoming", "سوابق" to "history", "تحلیل خودرو" to "analysis", "خلافی" to "violations", "ثبت سرویس" to "service-new")) {
            // Each round goes back to the garage route, since every key navigates away.
            compose.runOnIdle { vm().route.value = "garage" }
            deckKey(label).performScrollTo().performClick(); compose.waitForIdle()
            assertEquals(label, expected, route())
        }
        compose.runOnIdle { vm().route.value = "garage" }
        compose.onNodeWithContentDescription("سفارشی‌سازی چیدمان").performScrollTo().performClick()
        // Moves the first key down one slot, then slot 6 is picked and given fuel, and violations
        // becomes the favourite before "تمام" saves.
        compose.onNodeWithContentDescription("پایین بردن کلید ۱").performScrollTo().performClick()
        compose.onNodeWithText("۶ · دستیار").performScrollTo().performClick()
        compose.onNodeWithTag("replace-action-fuel").performScrollTo().performClick()
        favourite("violations")
        compose.onNodeWithText("تمام").performScrollTo().performClick()
        compose.waitForIdle()
        // The order the editing above should leave in the guest's file.
        val edited = listOf("reminder", "service", "history", "analysis", "violations", "fuel")
        val prefs = context.getSharedPreferences("remote-layout", Context.MODE_PRIVATE)
        // after a restart the deck shows the same layout and the star goes to the favourite
        start()
        home()
        compose.runOnIdle { vm().route.value = "garage" }
        // A fresh store read after the restart shows the edit reached the preferences file, not
        // only memory.
        assertEquals(edited, RemoteLayoutStore(prefs, "guest").order())
        deckKey("سوخت‌گیری").assertExists()
        // The favourite's shortcut carries its name in its description, and pressing it routes
        // there.
        compose.onNodeWithContentDescription("میان‌بر محبوب: خلافی").performScrollTo().performClick(); compose.waitForIdle()
        assertEquals("violations", route())
        // another account has its own layout; its reset leaves the guest's alone
        val phone = "09124440001"
        // Requests a code from the server, reads the code it recorded for this phone and signs in,
        // which changes repo.space.
        runBlocking { vm().repo.api.call("/v1/auth/request", "POST", JSONObject().put("phone", phone)); vm().repo.login(phone, app.server.lastCode(phone)!!) }
        compose.runOnIdle { vm().route.value = "garage" }
        // The new account's deck shows the service favourite, so the guest's favourite did not
        // carry over.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("میان‌بر محبوب: ثبت سرویس")).fetchSemanticsNodes().isNotEmpty() }
        // The signed-in space id is read only after login, to build stores over that account's
        // keys.
        val user = vm().repo.space.value
        compose.onNodeWithContentDescription("سفارشی‌سازی چیدمان").performScrollTo().performClick()
        favourite("history")
        // The default-order button resets both order and favourite for this account, even the
        // favourite just picked; the guest's keys stay as edited.
        compose.onNodeWithText("ترتیب پیش‌فرض").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(RemoteLayoutStore.defaults, RemoteLayoutStore(prefs, user).order())
        assertEquals("service", RemoteLayoutStore(prefs, user).favorite())
        assertEquals(edited, RemoteLayoutStore(prefs, "guest").order())
        assertEquals("violations", RemoteLayoutStore(prefs, "guest").favorite())
    }

    @Test fun cockpitShowsTheCarRecordAndItsEditOpensTheCarForm() {
        // Keeps the saved record to check later that the edit form opens that very car.
        val saved = car()
        start()
        home()
        compose.runOnIdle { vm().route.value = "garage" }
        compose.onNodeWithContentDescription("نمای پشت‌آمپر").performScrollTo().performClick()
        compose.waitForIdle()
        // Restricting plate and photo to nodes inside the cockpit tag shows they belong to the
        // cockpit view.
        val inCockpit = hasAnyAncestor(hasTestTag("garage-cockpit"))
        // Mileage 12500 is shown with Persian digits and a thousands separator.
        compose.onNodeWithTag("garage-odometer").assert(hasText("۱۲٬۵۰۰"))
        compose.onNode(hasContentDescription("پلاک", substring = true) and inCockpit).assertExists()
        compose.onNode(hasContentDescription("تصویر خودرو") and inCockpit).assertExists()
        // The light switch's description flips to the opposite action once pressed.
        compose.onNodeWithContentDescription("خاموش کردن نور پشت‌آمپر").performClick()
        compose.onNodeWithContentDescription("روشن کردن نور پشت‌آمپر").assertExists()
        // Editing the mileage opens the car form for the shown record and leaves the cockpit.
        compose.onNodeWithText("کارکرد را تغییر دهید").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("car-edit", route())
        assertEquals(saved.id, vm().editing.value?.id)
        assertFalse(compose.onAllNodes(hasTestTag("garage-cockpit")).fetchSemanticsNodes().isNotEmpty())
    }

    /** The intro panel's two switches, in order: the intro, then the starter sound. */
    private fun settingSwitch(label: String) = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("صدای استارت")))[if (label == "صدای استارت") 1 else 0]

    @Test fun introSettingsPersistAndTakeEffectAtTheNextStart() {
        start()
        home(tour = true)
        tab("حساب").performClick()
        click("تنظیمات و پشتیبان")
        // The sound-test button may first appear disabled, so the wait needs a clickable node
        // without the Disabled property.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("آزمایش صدا") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick)).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
        click("آزمایش صدا")
        // Media volume starts at zero here, so the first press gets the zero-volume message;
        // raising STREAM_MUSIC to 5 lets the second press start the test.
        awaitText("حجم صدای رسانهٔ گوشی صفر است")
        context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        click("آزمایش صدا")
        awaitText("تست صدا شروع شد")
        settingSwitch("صدای استارت").performScrollTo().performClick()
        // With the starter sound off, its test button is disabled.
        compose.onNodeWithText("آزمایش صدا").assertIsNotEnabled()
        settingSwitch("نمایش ورودی متحرک").performScrollTo().performClick()
        val prefs = context.getSharedPreferences(MOTYAR_PREFS, Context.MODE_PRIVATE)
        // getBoolean defaults to true, so false proves the switches wrote "intro" and
        // "startup_sound".
        assertFalse(prefs.getBoolean("intro", true))
        assertFalse(prefs.getBoolean("startup_sound", true))
        // the next start goes straight home, and the switches come back as they were left
        compose.mainClock.autoAdvance = false
        start()
        assertFalse(has("رد کردن"))
        compose.mainClock.autoAdvance = true
        home()
        tab("حساب").performClick()
        click("تنظیمات و پشتیبان")
        settingSwitch("نمایش ورودی متحرک").performScrollTo().assertIsOff()
        settingSwitch("صدای استارت").assertIsOff()
    }

    @Test fun theWelcomeTourActsAndCanBeReplayedFromTheAccount() {
        start()
        // A first start with no car offers the tour.
        compose.waitUntil(10_000) { has("گاراژت، همیشه همراهته.") }
        assertTrue(has("موعدها یادت می‌ماند"))
        compose.onNodeWithText("بعدی").performClick()
        awaitText("سوابق، یک‌جا می‌ماند")
        // The tour's add-car action both closes the tour and routes to the new-vehicle form.
        compose.onNodeWithText("ماشینمو معرفی کنم").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("vehicle-new", route())
        assertFalse(has("گاراژت، همیشه همراهته."))
        // Acting from the tour marks it seen in MOTYAR_PREFS.
        assertTrue(context.getSharedPreferences(MOTYAR_PREFS, Context.MODE_PRIVATE).getBoolean("seen", false))
        // a finished tour is not offered at the next start, but the account screen replays it
        start()
        // A seen tour is not offered, so home waits without it.
        home()
        assertFalse(has("گاراژت، همیشه همراهته."))
        tab("حساب").performClick()
        click("تنظیمات و پشتیبان")
        click("خوش‌آمدگویی و راهنما")
        awaitText("گاراژت، همیشه همراهته.")
        // Leaving a replayed tour closes it and lands on home.
        compose.onNodeWithText("فعلاً وارد خانه می‌شم").performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(has("گاراژت، همیشه همراهته."))
        assertEquals("home", route())
    }

    companion object {
        /** A 1x1 PNG in base64, as a car's "photo" field holds it. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
