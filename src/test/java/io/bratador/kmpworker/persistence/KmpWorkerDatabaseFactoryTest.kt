/*
 * Checks three kinds of database that KmpWorkerDatabaseFactory opens. A named file keeps its rows
 * in all four tables across a second open. An in-memory database starts empty on every call. A
 * version-1 file is upgraded in place.
 */
package io.bratador.kmpworker.persistence

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KmpWorkerDatabaseFactoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun fileDatabaseKeepsEachTableAcrossOpens() {
        val first = KmpWorkerDatabaseFactory.create(context, "disk.db")
        // Positional arguments follow the tasks columns: id, type, status, retry count, payload,
        // created time, priority, timeout.
        first.tasksQueries.insertTask("t1", "OneTime", "PENDING", 0, null, 1, "HIGH", 500)
        first.task_eventsQueries.insertEvent("t1", "Success", null, 0, 0, 1)
        first.chain_progressQueries.upsertChain("c1", "[\"t1\"]", 0, 1, "RUNNING", 1)
        first.execution_historyQueries.insertRecord("t1", 1, 2, 1, "SUCCESS", 0, null)

        // A second factory call on the same name must find the rows the first call wrote.
        val again = KmpWorkerDatabaseFactory.create(context, "disk.db")
        assertEquals(Tasks("t1", "OneTime", "PENDING", 0, null, 1, "HIGH", 500), again.tasksQueries.getById("t1").executeAsOne())
        assertEquals(listOf("t1"), again.task_eventsQueries.getUnreplayed().executeAsList().map { it.task_id })
        assertEquals("RUNNING", again.chain_progressQueries.getChain("c1").executeAsOne().status)
        assertEquals(listOf("t1"), again.execution_historyQueries.getRecent(10).executeAsList().map { it.task_id })
        // The rows live in a file in the app's database directory, not only in memory.
        assertTrue(context.getDatabasePath("disk.db").exists())
    }

    @Test
    fun inMemoryDatabaseIsFreshEachTime() {
        val first = KmpWorkerDatabaseFactory.createInMemory(context)
        first.tasksQueries.insertTask("t1", "OneTime", "PENDING", 0, null, 1, "NORMAL", null)

        assertEquals(1, first.tasksQueries.getAll().executeAsList().size)
        assertEquals(emptyList<Tasks>(), KmpWorkerDatabaseFactory.createInMemory(context).tasksQueries.getAll().executeAsList())
    }

    @Test
    fun versionOneFileIsUpgradedKeepingItsRows() {
        // Builds a version-1 file by hand, whose tasks table has no priority or timeout_ms column;
        // use closes it before the factory opens it.
        context.openOrCreateDatabase("v1.db", Context.MODE_PRIVATE, null).use { v1 ->
            v1.execSQL(
                "CREATE TABLE tasks (id TEXT NOT NULL PRIMARY KEY, type TEXT NOT NULL, status TEXT NOT NULL, " +
                    "retry_count INTEGER NOT NULL DEFAULT 0, payload TEXT, created_at INTEGER NOT NULL)"
            )
            v1.execSQL("INSERT INTO tasks VALUES ('old', 'Periodic', 'PENDING', 2, 'data', 7)")
            // Marks the file as schema version 1 through SQLite's user_version.
            v1.version = 1
        }

        val db = KmpWorkerDatabaseFactory.create(context, "v1.db")

        // The old row survives with priority NORMAL and no timeout, the values the upgrade gives
        // the new columns.
        assertEquals(Tasks("old", "Periodic", "PENDING", 2, "data", 7, "NORMAL", null), db.tasksQueries.getById("old").executeAsOne())
    }
}
