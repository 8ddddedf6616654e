/*
 * Exercises the Room record store end to end on an in-memory CarDatabase: rows go in with put,
 * come back with get, all and watch, and leave with remove, each call naming a space and an id.
 * The one test checks that a repeated key overwrites its row and that the same id under "guest"
 * and "u1" never crosses between spaces.
 */
package ir.ellaro.car

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    /**
     * Main-thread queries are allowed so runBlocking can call the DAO directly; each test instance
     * builds its own empty database and close releases it.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CarDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.records()

    @After fun close() = db.close()

    @Test fun putGetWatchAndRemoveStayWithinTheirSpace() = runBlocking {
        val car = Record("guest", "c1", "c1", "car", """{"title":"پراید"}""")
        dao.put(car)
        dao.put(Record("u1", "c1", "c1", "car", """{"title":"دیگری"}"""))
        // the same key again updates the row instead of adding a second one
        dao.put(car.copy(payload = """{"title":"پراید ۱۳۱"}""", version = 2, dirty = false, conflict = "{}"))
        val stored = dao.get("guest", "c1")!!
        assertEquals("پراید ۱۳۱", stored.text("title"))
        assertEquals(2, stored.version)
        assertEquals(false, stored.dirty)
        assertEquals("{}", stored.conflict)
        // The first value watch emits is the space's current rows, so only guest's c1 shows, not
        // u1's row with the same id.
        assertEquals(listOf("c1"), dao.watch("guest").first().map { it.id })
        assertEquals(1, dao.all("u1").size)
        dao.remove("guest", "c1")
        assertNull(dao.get("guest", "c1"))
        assertEquals(emptyList<Record>(), dao.watch("guest").first())
        assertEquals("دیگری", dao.get("u1", "c1")!!.text("title"))
    }
}
