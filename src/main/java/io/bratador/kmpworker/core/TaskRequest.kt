package io.bratador.kmpworker.core

/**
 * One task request, as a tasks row holds it.
 *
 * @param type "OneTime" | "Periodic"
 * @param priority "HIGH" | "NORMAL" | "LOW"
 */
data class TaskRequest(
    val id: String,
    val type: String,
    val payload: String? = null,
    val priority: String = "NORMAL",
    val timeoutMs: Long? = null,
)
