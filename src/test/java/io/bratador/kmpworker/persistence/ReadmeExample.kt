/*
 * Runs the README's example end to end. It opens the file database without a name, wraps it in
 * SqlDelightTaskRepository, queues three requests and prints the pending ones.
 */
package io.bratador.kmpworker.persistence

import io.bratador.kmpworker.core.TaskRequest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example; Robolectric plays the Android app that hands the library its Context. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val db = KmpWorkerDatabaseFactory.create(context)
        val repository = SqlDelightTaskRepository(db)

        // Fields left out take TaskRequest's defaults: no payload, NORMAL priority, no timeout.
        repository.insert(TaskRequest("sync-photos", "OneTime", priority = "LOW"))
        repository.insert(TaskRequest("refresh-feed", "Periodic", payload = "{\"page\":1}"))
        repository.insert(TaskRequest("send-receipt", "OneTime", priority = "HIGH", timeoutMs = 30_000))

        // They print in priority order: send-receipt, refresh-feed, then sync-photos.
        repository.getPending().forEach { println("pending: $it") }
    }
}
