/*
 * Stores TaskRequest values as tasks rows and reads them back through the generated queries.
 * Insert fills in status, retry count and creation time itself. Reads drop those columns again, so
 * a request read back equals the one that was inserted.
 */
package io.bratador.kmpworker.persistence

import io.bratador.kmpworker.core.TaskRequest
import io.bratador.kmpworker.persistence.db.KmpWorkerDatabase

/**
 * [TaskRepository] over the tasks table of a [KmpWorkerDatabase].
 */
class SqlDelightTaskRepository(database: KmpWorkerDatabase) : TaskRepository {
    private val queries = database.tasksQueries

    override suspend fun insert(task: TaskRequest) {
        // New rows start PENDING with no retries. The tests show that inserting an id already
        // stored leaves the first row unchanged.
        queries.insertTask(
            id = task.id,
            type = task.type,
            status = "PENDING",
            retry_count = 0,
            payload = task.payload,
            created_at = currentEpochMillis(),
            priority = task.priority,
            timeout_ms = task.timeoutMs,
        )
    }

    override suspend fun updateStatus(id: String, status: String, retryCount: Int) {
        // The generated query takes the retry count as a Long and the id last.
        queries.updateStatus(status, retryCount.toLong(), id)
    }

    override suspend fun delete(id: String) {
        queries.deleteTask(id)
    }

    override suspend fun getAll(): List<TaskRequest> = queries.getAll().executeAsList().map { it.toRequest() }

    override suspend fun getPending(): List<TaskRequest> = queries.getPending().executeAsList().map { it.toRequest() }

    override suspend fun getById(id: String): TaskRequest? = queries.getById(id).executeAsOneOrNull()?.toRequest()

    private fun Tasks.toRequest() = TaskRequest(id, type, payload, priority, timeout_ms)
}
