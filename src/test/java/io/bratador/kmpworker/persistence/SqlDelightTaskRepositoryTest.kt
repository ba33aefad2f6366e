/*
 * Runs SqlDelightTaskRepository against an in-memory database. It checks the columns the
 * repository fills itself through the raw queries, and the requests it returns through its own
 * reads.
 */
package io.bratador.kmpworker.persistence

import io.bratador.kmpworker.core.TaskRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlDelightTaskRepositoryTest {
    @Test
    fun storesAndReadsBackRequests() = runBlocking {
        val db = KmpWorkerDatabaseFactory.createInMemory(RuntimeEnvironment.getApplication())
        val repository: TaskRepository = SqlDelightTaskRepository(db)
        val low = TaskRequest("low", "OneTime", priority = "LOW")
        val normal = TaskRequest("normal", "Periodic", payload = "{}", timeoutMs = 1000)
        val high = TaskRequest("high", "OneTime", priority = "HIGH")
        listOf(low, normal, high).forEach { repository.insert(it) }
        val stored = db.tasksQueries.getById("normal").executeAsOne()
        // Insert sets status PENDING and retry count 0, since a TaskRequest carries neither.
        assertEquals("PENDING" to 0L, stored.status to stored.retry_count)

        repository.updateStatus("high", "SUCCESS", 2)
        val updated = db.tasksQueries.getById("high").executeAsOne()
        assertEquals("SUCCESS" to 2L, updated.status to updated.retry_count)
        // high is now SUCCESS and drops out. normal comes first because NORMAL ranks above LOW,
        // and equality holds because reads rebuild every TaskRequest field.
        assertEquals(listOf(normal, low), repository.getPending())
        assertEquals(normal, repository.getById("normal"))
        assertNull(repository.getById("unknown"))

        repository.delete("low")
        // The list is sorted by id so the check does not depend on the order getAll returns.
        assertEquals(listOf(high, normal), repository.getAll().sortedBy { it.id })
    }
}
