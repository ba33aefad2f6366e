/*
 * Holds one task event row, linked to its task by task_id, with every numeric field stored as
 * Long.
 */
package io.bratador.kmpworker.persistence

data class Task_events(
    val id: Long,
    val task_id: String,
    val state_type: String,
    val error_msg: String?,
    val retry_count: Long,
    val will_retry: Long,
    val replayed: Long,
    val created_at: Long
)
