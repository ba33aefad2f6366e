/*
 * Holds one execution history row: timing, final state, retry count and optional error.
 */
package io.bratador.kmpworker.persistence

data class Execution_history(
    val id: Long,
    val task_id: String,
    val started_at: Long,
    val completed_at: Long,
    val duration_ms: Long,
    val state: String,
    val retry_count: Long,
    val error_msg: String?
)
