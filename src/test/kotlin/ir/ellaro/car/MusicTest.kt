/*
 * Runs the music sheet end to end in MainActivity: browsing and filtering the catalog, favourites
 * and playlists, streaming playback with its controls and notification, and offline download.
 * PhoneRule first sets free space, a validated network and a WorkManager instance owned by the
 * test, and then the compose rule starts the activity. Every search, reveal and tap is limited to
 * nodes inside the sheet through its test tag, and the list is scrolled from the top each time.
 * Results are read on three sides: the screen, the view model's player state and the test server's
 * music record, which counts track requests and can stall a stream after a set number of bytes.
 */
package ir.ellaro.car

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ir.ellaro.car.stub.music
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The phone around a download: a validated network, free space on the data partition, and a
 * WorkManager of this test's own (Robolectric keeps the process-wide one across tests, bound to an
 * earlier test's app). work-testing 2.10.0 is not on Maven Central, so this is the runtime's own
 * test factory: in-memory database, the real schedulers and executors.
 */
class PhoneRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<CarApp>()
        // One million free blocks on the files partition, far above the 100 MB reserve that
        // downloads keep free.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets the internet and validated capabilities, so the phone looks
        // properly online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val config = app.workManagerConfiguration
        // Setting the delegate makes WorkManager.getInstance return this instance, built from the
        // app's own work configuration.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
    }
}

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val phone = PhoneRule()
    /**
     * This rule comes last, so MainActivity starts only after the app and the phone are set up.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val music get() = app.server.music
    /**
     * Uses the activity-scoped view model, the same instance the screens use.
     */
    private fun vm() = ViewModelProvider(compose.activity)[CarViewModel::class.java]
    private fun id(title: String) = music.tracks.values.first { it.title == title }.id
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun await(m: SemanticsMatcher) = compose.waitUntil(10_000) { has(m) }
    private fun awaitText(text: String) = await(hasText(text, substring = true))
    // Media3 hands the controller its state through the main looper, which the test thread runs.
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    /**
     * Adds the condition that the node sits inside the sheet, since screens behind it can show the
     * same labels.
     */
    private fun inSheet(m: SemanticsMatcher) = m and hasAnyAncestor(hasTestTag("radio-glass-sheet"))

    // Scrolls the sheet's list to the node as a user would, from the top each time: a lazy item kept
    // composed above the viewport has no place on screen yet.
    private fun reveal(m: SemanticsMatcher) = compose.onNode(inSheet(hasScrollToIndexAction())).performScrollToIndex(0).performScrollToNode(m).let { compose.onNode(inSheet(m)) }
    private fun see(text: String) = reveal(hasText(text, substring = true))
    private fun tap(m: SemanticsMatcher) { reveal(m).performClick() }
    private fun tap(description: String) = tap(hasContentDescription(description))
    private fun tapText(text: String) = tap(hasText(text))
    /**
     * Taps the sheet's text field and then replaces its whole text; an empty query clears the
     * search.
     */
    private fun search(query: String) = tap(hasSetTextAction()).also { compose.onNode(inSheet(hasSetTextAction())).performTextReplacement(query) }
    /** The list holds [count] tracks, among them [titles] (the header counts what the filters let through). */
    private fun shows(count: Int, vararg titles: String) = (titles.toList() + (fa(count) + " قطعه")).forEach { reveal(hasText(it)) }

    private fun startHome() {
        // Enters the home screen without signing in, and then waits for the garage screen.
        awaitText("فعلاً وارد خانه می‌شم")
        compose.onNodeWithText("فعلاً وارد خانه می‌شم").performClick()
        awaitText("گاراژ من")
    }

    private fun openSheetFromDock() {
        // The Tab role separates the dock entry from other nodes that carry the same word.
        compose.onNode(hasText("رادیو") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        // The sheet counts as open once a folder chip shows.
        awaitText("شهر")
    }

    /** Job 35: the sheet from home and the dock, catalog, folder filter, favourites, playlists, refresh, empty state. */
    @Test fun musicSheet() {
        startHome()
        // The compact card on home is the first of the two ways to open the sheet.
        compose.onNodeWithTag("compact-radio-card").performScrollTo().performClick()
        awaitText("پخش با بستن پنل ادامه دارد")
        compose.onNodeWithContentDescription("بستن شیشه‌ای").performClick()
        compose.waitUntil(10_000) { !has(hasTestTag("radio-glass-sheet")) }
        openSheetFromDock()
        shows(4, "طلوع جاده", "باد کویر", "شب شهر", "ترافیک آرام")
        tapText("شهر")
        // The folder chip keeps 2 of the 4 tracks; the next tap resets the filter.
        shows(2, "شب شهر", "ترافیک آرام")
        tapText("همه")

        search("شب شهر")
        tap("نشان کردن آهنگ")
        // The button's description changes once the favourite is stored, which shows the mark took
        // effect.
        await(inSheet(hasContentDescription("حذف نشان آهنگ")))
        search("")
        // The chip's label carries the favourite count; the second tap on it turns the filter off
        // again.
        tapText("نشان‌شده‌ها · ۱")
        shows(1, "شب شهر")
        tapText("نشان‌شده‌ها · ۱")

        // A new list becomes the selection, empty until tracks are added to it.
        tapText("فهرست تازه")
        compose.onNode(hasSetTextAction() and hasText("نام فهرست")).performTextReplacement("سفر شمال")
        compose.onNodeWithText("ذخیره").performClick()
        see("فهرستت را بساز")
        tapText("همهٔ آهنگ‌ها")
        for (title in listOf("طلوع جاده", "شب شهر")) {
            search(title)
            tap("افزودن به فهرست")
            // The playlist picker opens outside the sheet, so its entry is matched without the
            // sheet ancestor.
            compose.onNode(hasClickAction() and hasText("سفر شمال") and !hasAnyAncestor(hasTestTag("radio-glass-sheet"))).performClick()
        }
        search("")
        tapText("سفر شمال")
        shows(2, "طلوع جاده", "شب شهر")
        // Reads the same preferences file under the current space id, so it sees what the screen
        // saved.
        val library = MusicLibrary(compose.activity.getSharedPreferences("drive-music", Context.MODE_PRIVATE), vm().repo.space.value)
        val list = library.lists().single().getString("id")
        assertEquals(setOf(id("شب شهر")), library.favorites())
        assertEquals(listOf(id("طلوع جاده"), id("شب شهر")), library.ids(list))
        search("طلوع")
        tap("پایین")
        // Polls because the list write can land after the tap returns.
        until { library.ids(list) == listOf(id("شب شهر"), id("طلوع جاده")) }
        tap("بالا")
        until { library.ids(list) == listOf(id("طلوع جاده"), id("شب شهر")) }
        tap("حذف از گاراژ")
        until { library.ids(list) == listOf(id("شب شهر")) }
        search("")
        tapText("تغییر نام")
        compose.onNode(hasSetTextAction() and hasText("نام فهرست")).performTextReplacement("شب‌های جاده")
        compose.onNodeWithText("ذخیره").performClick()
        until { library.lists().single().getString("name") == "شب‌های جاده" }
        tapText("حذف فهرست")
        // The confirm button in the dialog is what actually deletes the list.
        compose.onNode(hasText("حذف") and hasClickAction()).performClick()
        until { library.lists().isEmpty() }

        // A track the server adds shows after a refresh; a search without match shows the empty state.
        val added = music.add("صدای باران", "گروه مسیر", "road", false, ByteArray(64))
        try {
            tap("به‌روزرسانی")
            // The refresh button is disabled while the catalog reloads; once it is enabled again
            // the new track is there.
            until { has(inSheet(hasContentDescription("به‌روزرسانی") and isEnabled())) }
            shows(5, "صدای باران")
        } finally { music.tracks.remove(added) }
        search("بی‌نام")
        see("نتیجه‌ای پیدا نشد")
    }

    /** Job 36: a tapped track plays through Media3, its stream asked from /play; the controls and the notification. */
    @Test fun playback() {
        startHome(); openSheetFromDock()
        val player = vm().music
        // Robolectric's audio track takes samples as fast as they come, so a short track plays through.
        search("طلوع")
        // Only requests made after this point are compared, so earlier catalog activity is not
        // counted.
        val asked = music.requests.size
        tap("پخش طلوع جاده")
        until { player.controller?.playbackState == Player.STATE_ENDED }
        assertEquals(listOf(id("طلوع جاده")), music.requests.drop(asked))
        // The streamed track lasts 3000 ms.
        assertEquals(3000L, player.controller!!.duration)
        // the audio sink may report a few milliseconds past the end
        assertEquals(3000.0, player.controller!!.currentPosition.toDouble(), 20.0)

        // A slow link keeps the player on a track, so each control's effect can be read.
        music.stallAfter = 8000
        try {
            search("")
            tap("پخش شب شهر")
            until { player.id == id("شب شهر") && player.buffering && player.duration == 3000L }
            // Playing from the full catalog queues all four tracks in catalog order; the second
            // part of each entry is the title.
            assertEquals(listOf("طلوع جاده", "باد کویر", "شب شهر", "ترافیک آرام"), player.queue.map { it.second })
            // The seek bar is found by its 0..3000 range and set to 1500 ms.
            reveal(SemanticsMatcher("seek bar") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 0f..3000f }).performSemanticsAction(SemanticsActions.SetProgress) { it(1500f) }
            until { player.controller!!.currentPosition == 1500L }
            tap("آهنگ بعدی")
            // Skipping to the next track also shows up as a new stream request to the server.
            until { player.id == id("ترافیک آرام") && music.requests.last() == id("ترافیک آرام") }
            // The previous button is the one control without a label.
            tap(SemanticsMatcher("unlabelled button") { n -> n.config.contains(SemanticsActions.OnClick) && n.children.isEmpty() && n.config.getOrNull(SemanticsProperties.ContentDescription) == null && n.config.getOrNull(SemanticsProperties.Text) == null })
            until { player.id == id("شب شهر") }
            tap("پخش تصادفی")
            until { player.shuffled }
            tap("فعال کردن تکرار")
            until { player.repeatMode == Player.REPEAT_MODE_ALL }
            // While buffering the play button shows a spinner; a tap still pauses.
            tap(hasClickAction() and hasAnyChild(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)))
            until { !player.controller!!.playWhenReady }
            tap("پخش")
            until { player.controller!!.playWhenReady }

            // The queue marks the current track; a tap jumps to an entry, a track can leave the queue, stop empties it.
            tapText("صف پخش")
            awaitText("▶ شب شهر")
            compose.onNode(hasText("طلوع جاده") and hasClickAction()).performClick()
            until { player.id == id("طلوع جاده") }
            // Index 3 is the fourth entry, the last track, which the assertion below confirms is
            // gone.
            compose.onAllNodes(hasContentDescription("حذف از صف"))[3].performClick()
            until { player.queue.map { it.second } == listOf("طلوع جاده", "باد کویر", "شب شهر") }

            // The media notification shows the current track.
            val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
            until { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "طلوع جاده" } }
            // single() also checks that playback posts exactly one notification.
            val notification = notifications.allNotifications.single()
            compose.onNodeWithContentDescription("توقف پخش").performClick()
            // Stopping clears both the queue and the current track id.
            until { player.queue.isEmpty() && player.id.isEmpty() }
            compose.onNodeWithText("بستن").performClick()
            compose.onNodeWithContentDescription("بستن شیشه‌ای").performClick()
            compose.waitUntil(10_000) { !has(hasTestTag("radio-glass-sheet")) }
            // A tap on it starts MainActivity with open_music, which opens on the music sheet.
            notification.contentIntent.send()
            // The intent the notification started is taken from the shadow application and built
            // into a new activity, which should open on the music sheet.
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(compose.activity.application).nextStartedActivity).setup()
            awaitText("پخش با بستن پنل ادامه دارد")
        } finally { music.stallAfter = null }
    }

    /** Job 37: download a track marked offline (progress, cancel, checked file), list and play it from disk, delete it. */
    @Test fun offline() {
        startHome(); openSheetFromDock()
        val id = id("طلوع جاده")
        val work = WorkManager.getInstance(compose.activity)
        search("طلوع")
        // Half the file arrives, then the link holds: the row shows the progress and can cancel.
        music.stallAfter = 24_000
        try {
            tap("آفلاین")
            await(inSheet(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.49f, 0f..1f))))
            tap("لغو")
            // Cancelling ends the unique work in the CANCELLED state.
            until { work.getWorkInfosForUniqueWork(MusicFiles.workName(id)).get().single().state == WorkInfo.State.CANCELLED }
        } finally { music.stallAfter = null }
        // The partly written file is removed after cancelling, so the folder ends up empty.
        until { MusicFiles.root(compose.activity).listFiles()!!.isEmpty() }

        tap("آفلاین")
        until { MusicFiles.meta(compose.activity, id).exists() }
        see("آمادهٔ پخش آفلاین")
        val audio = MusicFiles.audio(compose.activity, id)
        // The digest is written as lowercase hex, two characters per byte, to compare with the
        // catalog's value.
        val sha = MessageDigest.getInstance("SHA-256").digest(audio.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(music.tracks[id]!!.sha256, sha)
        // The metadata file stores the same hash as the file on disk.
        assertEquals(sha, JSONObject(MusicFiles.meta(compose.activity, id).readText()).getString("sha256"))

        // "My downloads" lists what is on the phone; it plays from disk without asking for a link.
        search("")
        tapText("دانلودهای من")
        see("روی گوشی تو")
        shows(1, "طلوع جاده")
        val asked = music.requests.size
        tap("پخش طلوع جاده")
        until { vm().music.controller?.playbackState == Player.STATE_ENDED && vm().music.duration == 3000L }
        // Playing from disk makes no new stream request.
        assertEquals(asked, music.requests.size)

        tap("حذف")
        compose.onNode(hasText("حذف") and hasClickAction()).performClick()
        see("هنوز دانلودی نداری")
        // Deleting removes both the audio file and its metadata file.
        assertFalse(audio.exists() || MusicFiles.meta(compose.activity, id).exists())
    }
}
