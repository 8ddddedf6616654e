/*
 * Tests the rules around downloaded music and the playlists without any screen. download() starts
 * the app's download for a catalog track, waits for its WorkManager job to finish, and then the
 * test checks the job's state and output message and the files left in the music folder. The
 * catalog tracks come from the music part of the test server, and their bytes are changed after
 * publishing to break the size or hash checks. Playlists are checked through MusicLibrary over one
 * preferences file, and repeat mode through a connected MusicSessionState.
 */
package ir.ellaro.car

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.ellaro.car.stub.music
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MusicRulesTest {
    /**
     * AppRule runs before PhoneRule, so the phone setup sees the app that AppRule prepares.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val phone = PhoneRule()

    private val context get() = ApplicationProvider.getApplicationContext<CarApp>()
    private val music get() = app.server.music
    /**
     * The message every failed download reports, except when the server itself refuses the track.
     */
    private val generic = "دانلود کامل نشد؛ اتصال و فضای گوشی را بررسی و دوباره تلاش کنید."

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, idling the main looper each round so callbacks posted there
        // can run; Kotlin's check throws IllegalStateException once time runs out.
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** The app's download of a catalog track, run to its end: the finished work, then the folder is checked by the caller. */
    private fun download(id: String): WorkInfo {
        val work = WorkManager.getInstance(context)
        // Pruning drops finished work records, so the lookup below sees only this download's job
        // and not one left by an earlier call for the same track.
        work.pruneWork().result.get()
        MusicFiles.download(context, music.tracks.getValue(id).json())
        var info: WorkInfo? = null
        // singleOrNull gives null until the job is enqueued; the loop ends on any finished state,
        // whether succeeded, failed or cancelled.
        until { info = work.getWorkInfosForUniqueWork(MusicFiles.workName(id)).get().singleOrNull(); info?.state?.isFinished == true }
        return info!!
    }

    private fun failsLeavingNothing(id: String, message: String = generic) {
        val info = download(id)
        assertEquals(WorkInfo.State.FAILED, info.state)
        assertEquals(message, info.outputData.getString("message"))
        // No file whose name starts with the track id may remain, whether partly written audio or
        // metadata.
        assertEquals(emptyList<String>(), MusicFiles.root(context).list()!!.filter { it.startsWith(id) })
    }

    /** The announced size must be 16 B..50 MB, the stream may not run past it, and size and SHA-256 must match at the end. */
    @Test fun downloadSizeAndHashChecks() {
        val tone = ir.ellaro.car.stub.MusicStore.tone(600.0, 1)
        val added = listOf(
            music.add("خیلی کوتاه", "", "road", true, ByteArray(10)),
            music.add("خیلی بلند", "", "road", true, ByteArray(50_000_001)),
            music.add("فایل بزرگ‌شده", "", "road", true, tone),
            music.add("فایل کوتاه‌شده", "", "road", true, tone),
            music.add("فایل خراب", "", "road", true, tone),
        )
        try {
            // The server's copy changed after the catalog published its size and hash.
            music.tracks.getValue(added[2]).audio = tone + ByteArray(70_000)
            // The stream now ends 100 bytes short of the announced size.
            music.tracks.getValue(added[3]).audio = tone.copyOf(tone.size - 100)
            // The size is unchanged and one byte differs, so only the SHA-256 check can catch it.
            music.tracks.getValue(added[4]).audio = tone.copyOf().also { it[100] = (it[100] + 1).toByte() }
            added.forEach { failsLeavingNothing(it) }
            // A track the server keeps online only: its refusal is what the user reads.
            failsLeavingNothing(music.tracks.values.first { it.title == "باد کویر" }.id, "این آهنگ برای دانلود آزاد نیست")
            // With the published bytes restored, the same track downloads and its file is exactly
            // the tone's length.
            music.tracks.getValue(added[4]).audio = tone
            assertEquals(WorkInfo.State.SUCCEEDED, download(added[4]).state)
            assertEquals(tone.size.toLong(), MusicFiles.audio(context, added[4]).length())
        } finally { added.forEach { music.tracks.remove(it) } }
    }

    /** Downloads stay under 1000 MB together, and 100 MB of the phone stays free. */
    @Test fun quotaAndFreeSpace() {
        val id = music.tracks.values.first { it.title == "طلوع جاده" }.id
        val big = File(MusicFiles.root(context), "big.audio")
        // A sparse file fills the library to 40,000 bytes under its cap, which is too little room
        // for this track.
        RandomAccessFile(big, "rw").use { it.setLength(MusicFiles.MAX_LIBRARY - 40_000) }
        failsLeavingNothing(id)
        big.delete()
        // 4096-byte blocks: 24 400 leave less than the track and 100 MB, 24 500 a little more.
        ShadowStatFs.registerStats(context.filesDir, 24_400, 24_400, 24_400)
        failsLeavingNothing(id)
        ShadowStatFs.registerStats(context.filesDir, 24_500, 24_500, 24_500)
        assertEquals(WorkInfo.State.SUCCEEDED, download(id).state)
        assertTrue(MusicFiles.meta(context, id).isFile)
    }

    /** Lists keep their own order; moves past either end do nothing; names are trimmed and capped; each space has its own. */
    @Test fun playlistRules() {
        val prefs = context.getSharedPreferences("drive-music", Context.MODE_PRIVATE)
        val library = MusicLibrary(prefs, "user-1")
        val list = library.create("  سفر شمال  ")
        assertEquals("سفر شمال", library.lists().single().getString("name"))
        listOf("a", "b", "c", "a").forEach { library.add(list, it) }
        // The second "a" is ignored, so an id appears in a list at most once.
        assertEquals(listOf("a", "b", "c"), library.ids(list))
        library.move(list, "a", 1); assertEquals(listOf("b", "a", "c"), library.ids(list))
        // "c" is already last and "b" already first, so both moves leave the order as it was.
        library.move(list, "c", 1); library.move(list, "b", -1); assertEquals(listOf("b", "a", "c"), library.ids(list))
        // "c" moves from index 2 by −2 to index 0.
        library.move(list, "c", -2); assertEquals(listOf("c", "b", "a"), library.ids(list))
        library.remove(list, "b"); assertEquals(listOf("c", "a"), library.ids(list))
        library.rename(list, "ش".repeat(80))
        // An 80-character name is cut to 60 characters.
        assertEquals(60, library.lists().single().getString("name").length)
        // A blank name is refused; the screen's edit shows a message and reads nothing again.
        val revision = mutableIntStateOf(0); val error = mutableStateOf("")
        edit(revision, error) { library.create(" ") }
        // When the block throws, the revision is not bumped, so nothing reads the lists again, and
        // the fixed message is set.
        assertEquals(0 to "تغییر فهرست ذخیره نشد؛ دوباره تلاش کن.", revision.intValue to error.value)
        // Another user id over the same preferences file sees none of user-1's lists.
        assertEquals(emptyList<Any>(), MusicLibrary(prefs, "user-2").lists())
        library.delete(list)
        assertEquals(emptyList<Any>(), library.lists())
    }

    /** Repeat goes OFF -> ALL -> ONE -> OFF on the session's player, which the controller mirrors. */
    @Test fun repeatCycles() {
        val state = MusicSessionState(context)
        state.connect()
        // The controller is set asynchronously after connect(), so the test waits for it before
        // sending commands.
        until { state.controller != null }
        for (mode in listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF)) {
            state.repeat()
            until { state.repeatMode == mode && state.controller!!.repeatMode == mode }
        }
        // Closes the session state once the cycle has come back to OFF.
        state.close()
    }
}
