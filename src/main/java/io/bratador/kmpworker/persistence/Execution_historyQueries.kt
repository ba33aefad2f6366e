/*
 * Provides SQL access to an execution_history table through a SQLDelight driver, with two
 * parameterized reads and three writes. The reads return Query objects whose SQL runs only when
 * the caller executes them. Each result row is mapped by column position into a caller-supplied
 * mapper or into Execution_history. Each write runs through driver.execute and then notifies
 * listeners registered under "execution_history". The query classes register under that same name,
 * so observers of either read are told to re-run after an insert, delete or prune.
 */
package io.bratador.kmpworker.persistence

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Execution_historyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 7 follow the SELECT column order, and every column except error_msg is
   * asserted non-null. `value` is bound as the LIMIT, so passing 5 yields at most the five rows
   * with the latest completed_at.
   */
  public fun <T : Any> getRecent(`value`: Long, mapper: (
    id: Long,
    task_id: String,
    started_at: Long,
    completed_at: Long,
    duration_ms: Long,
    state: String,
    retry_count: Long,
    error_msg: String?,
  ) -> T): Query<T> = GetRecentQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Builds each row directly into Execution_history, keeping the generic overload's argument
   * order.
   */
  public fun getRecent(`value`: Long): Query<Execution_history> = getRecent(value) { id, task_id, started_at, completed_at, duration_ms, state, retry_count, error_msg ->
    Execution_history(
      id,
      task_id,
      started_at,
      completed_at,
      duration_ms,
      state,
      retry_count,
      error_msg
    )
  }

  /**
   * Only rows whose state equals the given string exactly are returned, newest completed_at first,
   * capped at `value` rows.
   */
  public fun <T : Any> getByState(state: String, `value`: Long, mapper: (
    id: Long,
    task_id: String,
    started_at: Long,
    completed_at: Long,
    duration_ms: Long,
    state: String,
    retry_count: Long,
    error_msg: String?,
  ) -> T): Query<T> = GetByStateQuery(state, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * The row's state arrives as state_ so it does not shadow the function's own state parameter.
   */
  public fun getByState(state: String, `value`: Long): Query<Execution_history> =
      getByState(state, value) { id, task_id, started_at, completed_at, duration_ms, state_, retry_count, error_msg ->
    Execution_history(
      id,
      task_id,
      started_at,
      completed_at,
      duration_ms,
      state_,
      retry_count,
      error_msg
    )
  }

  public fun insertRecord(
    task_id: String,
    started_at: Long,
    completed_at: Long,
    duration_ms: Long,
    state: String,
    retry_count: Long,
    error_msg: String?,
  ): QueryResult<Long> {
    // The integer identifies this statement to the driver's statement cache and to notifyQueries.
    // The 7 must match the number of placeholders, and id is not bound here.
    val result = driver.execute(-1946111546, """
        |INSERT INTO execution_history (task_id, started_at, completed_at, duration_ms, state, retry_count, error_msg)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, task_id)
          bindLong(1, started_at)
          bindLong(2, completed_at)
          bindLong(3, duration_ms)
          bindString(4, state)
          bindLong(5, retry_count)
          // error_msg may be null, and the nullable bindString overload then binds SQL NULL.
          bindString(6, error_msg)
        }
    // Runs after the insert, so listeners re-query only once the new row exists.
    notifyQueries(-1946111546) { emit ->
      emit("execution_history")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Takes no parameters and removes every row; listeners are still notified afterwards.
    val result = driver.execute(-1233506278, """DELETE FROM execution_history""", 0)
    notifyQueries(-1233506278) { emit ->
      emit("execution_history")
    }
    return result
  }

  public fun pruneOld(completed_at: Long): QueryResult<Long> {
    // The comparison is strict: with a cutoff of 1000, a row completed at 999 is deleted and one
    // completed at 1000 is kept.
    val result = driver.execute(1088196985, """DELETE FROM execution_history WHERE completed_at < ?""", 1) {
          bindLong(0, completed_at)
        }
    notifyQueries(1088196985) { emit ->
      emit("execution_history")
    }
    return result
  }

  /**
   * Holds the LIMIT value and re-binds it on every execution, so a re-run after a notification
   * uses the same limit.
   */
  private inner class GetRecentQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("execution_history", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("execution_history", listener = listener)
    }

    /**
     * Rows sharing a completed_at value have no defined relative order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-113671819, """
    |SELECT execution_history.id, execution_history.task_id, execution_history.started_at, execution_history.completed_at, execution_history.duration_ms, execution_history.state, execution_history.retry_count, execution_history.error_msg FROM execution_history ORDER BY completed_at DESC LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "execution_history.sq:getRecent"
  }

  private inner class GetByStateQuery<out T : Any>(
    public val state: String,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("execution_history", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("execution_history", listener = listener)
    }

    /**
     * The state is bound first and the limit second, matching the placeholder order in the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(14225056, """
    |SELECT execution_history.id, execution_history.task_id, execution_history.started_at, execution_history.completed_at, execution_history.duration_ms, execution_history.state, execution_history.retry_count, execution_history.error_msg FROM execution_history WHERE state = ? ORDER BY completed_at DESC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, state)
      bindLong(1, value)
    }

    /**
     * Names the source .sq file and query label, which helps identify this query when it is
     * printed.
     */
    override fun toString(): String = "execution_history.sq:getByState"
  }
}
