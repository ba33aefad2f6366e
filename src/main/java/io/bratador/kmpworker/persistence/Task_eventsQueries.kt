/*
 * Wraps SQL access to the task_events table: an insert that stores replayed as 0, a query for
 * events still at replayed = 0 ordered oldest first, an update that sets one event's replayed flag
 * to 1, and two deletes. Each write runs through the driver and then notifies the "task_events"
 * table, so live Query objects from getUnreplayed re-run. The flow is insertEvent, then
 * getUnreplayed, then markReplayed, and pruneOld removes only rows already marked replayed.
 */
package io.bratador.kmpworker.persistence

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class Task_eventsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets columns in the SELECT's order; every column except error_msg is read with !!,
   * so those columns must be non-null.
   */
  public fun <T : Any> getUnreplayed(mapper: (
    id: Long,
    task_id: String,
    state_type: String,
    error_msg: String?,
    retry_count: Long,
    will_retry: Long,
    replayed: Long,
    created_at: Long,
  ) -> T): Query<T> = Query(-851586093, arrayOf("task_events"), driver, "task_events.sq",
      "getUnreplayed",
      "SELECT task_events.id, task_events.task_id, task_events.state_type, task_events.error_msg, task_events.retry_count, task_events.will_retry, task_events.replayed, task_events.created_at FROM task_events WHERE replayed = 0 ORDER BY created_at ASC") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Default mapper that builds one Task_events per row with the fields passed through unchanged.
   */
  public fun getUnreplayed(): Query<Task_events> = getUnreplayed { id, task_id, state_type,
      error_msg, retry_count, will_retry, replayed, created_at ->
    Task_events(
      id,
      task_id,
      state_type,
      error_msg,
      retry_count,
      will_retry,
      replayed,
      created_at
    )
  }

  public fun insertEvent(
    task_id: String,
    state_type: String,
    error_msg: String?,
    retry_count: Long,
    will_retry: Long,
    created_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1071836577,
        """
        |INSERT INTO task_events (task_id, state_type, error_msg, retry_count, will_retry, replayed, created_at)
        |VALUES (?, ?, ?, ?, ?, 0, ?)
        """.trimMargin(), 6) {
          bindString(0, task_id)
          bindString(1, state_type)
          bindString(2, error_msg)
          bindLong(3, retry_count)
          bindLong(4, will_retry)
          bindLong(5, created_at)
        }
    // Notifying after the write lets getUnreplayed observers see the new event.
    notifyQueries(-1071836577) { emit -> emit("task_events") }
    return result
  }

  public fun markReplayed(id: Long): QueryResult<Long> {
    val result = driver.execute(-1959879307, "UPDATE task_events SET replayed = 1 WHERE id = ?", 1) {
          bindLong(0, id)
        }
    notifyQueries(-1959879307) { emit -> emit("task_events") }
    return result
  }

  /**
   * Removes every event of the task, whether replayed or not.
   */
  public fun deleteForTask(task_id: String): QueryResult<Long> {
    val result = driver.execute(1762252097, "DELETE FROM task_events WHERE task_id = ?", 1) {
          bindString(0, task_id)
        }
    notifyQueries(1762252097) { emit -> emit("task_events") }
    return result
  }

  /**
   * The argument is a cutoff: with 1000, a replayed row at 999 is deleted, while rows at 1000 or
   * unreplayed rows stay.
   */
  public fun pruneOld(created_at: Long): QueryResult<Long> {
    val result = driver.execute(-1152563233,
        "DELETE FROM task_events WHERE replayed = 1 AND created_at < ?", 1) {
          bindLong(0, created_at)
        }
    notifyQueries(-1152563233) { emit -> emit("task_events") }
    return result
  }
}
