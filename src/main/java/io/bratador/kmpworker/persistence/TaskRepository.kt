/*
 * Declares suspending operations for storing and reading TaskRequest records keyed by a string id;
 * a task's status and retry count are always written together by one update call.
 */
package io.bratador.kmpworker.persistence

import io.bratador.kmpworker.core.TaskRequest

/**
 * Abstract contract for task persistence.
 */
interface TaskRepository {
    suspend fun insert(task: TaskRequest)
    suspend fun updateStatus(id: String, status: String, retryCount: Int)
    suspend fun delete(id: String)
    suspend fun getAll(): List<TaskRequest>
    suspend fun getPending(): List<TaskRequest>
    suspend fun getById(id: String): TaskRequest?
}
