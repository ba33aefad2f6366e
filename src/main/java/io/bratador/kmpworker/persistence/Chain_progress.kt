/*
 * Holds one chain_progress row: step data, step counters, status and update time.
 */
package io.bratador.kmpworker.persistence

data class Chain_progress(
    val chain_id: String,
    val steps_json: String,
    val current_step: Long,
    val total_steps: Long,
    val status: String,
    val updated_at: Long
)
