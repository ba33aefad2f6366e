/*
 * Wraps SQL on the tasks table behind a SqlDriver: three reads return Query objects, and three
 * writes run statements directly. Each read maps a row's eight columns by position, either into a
 * caller's mapper or into Tasks. Each write runs its statement and then calls notifyQueries,
 * emitting "tasks" so that queries listening on that table are told to re-run. getById uses its
 * own Query subclass because it must bind an id argument each time it runs.
 */
package io.bratador.kmpworker.persistence

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class TasksQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {


  /**
   * Cursor indices 0 to 7 follow the SELECT column order; only payload and timeout_ms may be null,
   * and a NULL in any other column fails at its !!.
   */
  public fun <T : Any> getAll(mapper: (
    id: String,
    type: String,
    status: String,
    retry_count: Long,
    payload: String?,
    created_at: Long,
    priority: String,
    timeout_ms: Long?
  ) -> T): Query<T> = Query(500966952, arrayOf("tasks"), driver, "tasks.sq", "getAll",
      "SELECT tasks.id, tasks.type, tasks.status, tasks.retry_count, tasks.payload, tasks.created_at, tasks.priority, tasks.timeout_ms FROM tasks")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)
    )
  }

  public fun getAll(): Query<Tasks> = getAll { id, type, status, retry_count, payload,
      created_at, priority, timeout_ms ->
    Tasks(
      id,
      type,
      status,
      retry_count,
      payload,
      created_at,
      priority,
      timeout_ms
    )
  }

  /**
   * Only PENDING or RUNNING rows are returned, ranked HIGH=1, NORMAL=2, LOW=3, any other text 4,
   * then oldest created_at first; e.g. NORMAL created at 200 comes before LOW created at 100.
   */
  public fun <T : Any> getPending(mapper: (
    id: String,
    type: String,
    status: String,
    retry_count: Long,
    payload: String?,
    created_at: Long,
    priority: String,
    timeout_ms: Long?
  ) -> T): Query<T> = Query(-144467298, arrayOf("tasks"), driver, "tasks.sq", "getPending", """
      |SELECT tasks.id, tasks.type, tasks.status, tasks.retry_count, tasks.payload, tasks.created_at, tasks.priority, tasks.timeout_ms FROM tasks
      |WHERE status IN ('PENDING', 'RUNNING')
      |ORDER BY 
      |    CASE priority
      |        WHEN 'HIGH' THEN 1
      |        WHEN 'NORMAL' THEN 2
      |        WHEN 'LOW' THEN 3
      |        ELSE 4
      |    END,
      |    created_at ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)
    )
  }

  public fun getPending(): Query<Tasks> = getPending { id, type, status, retry_count, payload,
      created_at, priority, timeout_ms ->
    Tasks(
      id,
      type,
      status,
      retry_count,
      payload,
      created_at,
      priority,
      timeout_ms
    )
  }

  /**
   * The SQL runs only when the returned query is executed, binding this id then.
   */
  public fun <T : Any> getById(id: String, mapper: (
    id: String,
    type: String,
    status: String,
    retry_count: Long,
    payload: String?,
    created_at: Long,
    priority: String,
    timeout_ms: Long?
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)
    )
  }

  public fun getById(id: String): Query<Tasks> = getById(id) { id_, type, status, retry_count,
      payload, created_at, priority, timeout_ms ->
    Tasks(
      id_,
      type,
      status,
      retry_count,
      payload,
      created_at,
      priority,
      timeout_ms
    )
  }

  public fun insertTask(
    id: String,
    type: String,
    status: String,
    retry_count: Long,
    payload: String?,
    created_at: Long,
    priority: String,
    timeout_ms: Long?,
  ): QueryResult<Long> {
    // INSERT OR IGNORE skips a row that breaks a table constraint instead of raising an error, so
    // a repeated insert is not reported as a failure.
    val result = driver.execute(467418395, """
        |INSERT OR IGNORE INTO tasks (id, type, status, retry_count, payload, created_at, priority, timeout_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indices are zero-based and follow the order of the ? placeholders; payload and
          // timeout_ms are bound as NULL when null.
          bindString(0, id)
          bindString(1, type)
          bindString(2, status)
          bindLong(3, retry_count)
          bindString(4, payload)
          bindLong(5, created_at)
          bindString(6, priority)
          bindLong(7, timeout_ms)
        }
    // Listeners are notified after the statement runs, even when the insert was ignored.
    notifyQueries(467418395) { emit ->
      emit("tasks")
    }
    return result
  }

  /**
   * Both status and retry_count are overwritten, so a caller changing only the status must pass
   * the current retry count.
   */
  public fun updateStatus(
    status: String,
    retry_count: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(806548504, """
        |UPDATE tasks
        |SET status = ?, retry_count = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, status)
          bindLong(1, retry_count)
          bindString(2, id)
        }
    // Notification happens even when no row had the given id.
    notifyQueries(806548504) { emit ->
      emit("tasks")
    }
    return result
  }

  public fun deleteTask(id: String): QueryResult<Long> {
    // Deleting an absent id changes nothing.
    val result = driver.execute(1265841933, """DELETE FROM tasks WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1265841933) { emit ->
      emit("tasks")
    }
    return result
  }

  /**
   * Listens on the whole tasks table, so a write to any task, not just this id, signals this
   * query.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tasks", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tasks", listener = listener)
    }

    /**
     * Each execution rebinds id to the single placeholder before reading rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1649852373, """SELECT tasks.id, tasks.type, tasks.status, tasks.retry_count, tasks.payload, tasks.created_at, tasks.priority, tasks.timeout_ms FROM tasks WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "tasks.sq:getById"
  }
}
