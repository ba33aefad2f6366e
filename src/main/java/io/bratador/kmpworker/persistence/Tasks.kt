/*
 * Holds one task row; only payload and timeout_ms may be null.
 */
package io.bratador.kmpworker.persistence

public data class Tasks(
  public val id: String,
  public val type: String,
  public val status: String,
  public val retry_count: Long,
  public val payload: String?,
  public val created_at: Long,
  public val priority: String,
  public val timeout_ms: Long?,
)
