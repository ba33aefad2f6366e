/*
 * Reads and writes rows of the chain_progress table through a SQLDelight SqlDriver, mapping each
 * row's six columns into Chain_progress or a caller-supplied mapper. Reads return Query objects
 * that touch the database only when executed and that listen for changes to chain_progress. Each
 * write runs one statement and then calls notifyQueries with that table name, so listening queries
 * re-run.
 */
package io.bratador.kmpworker.persistence

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Chain_progressQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position in SELECT order, chain_id at 0 through updated_at at 5;
   * each !! throws if that column holds NULL.
   */
  public fun <T : Any> getChain(chain_id: String, mapper: (
    chain_id: String,
    steps_json: String,
    current_step: Long,
    total_steps: Long,
    status: String,
    updated_at: Long,
  ) -> T): Query<T> = GetChainQuery(chain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Passes the Chain_progress constructor as the mapper, so fields arrive in column order.
   */
  public fun getChain(chain_id: String): Query<Chain_progress> = getChain(chain_id) { chain_id_,
      steps_json, current_step, total_steps, status, updated_at ->
    Chain_progress(
      chain_id_,
      steps_json,
      current_step,
      total_steps,
      status,
      updated_at
    )
  }

  /**
   * Compares status with the literal RUNNING, so only rows holding exactly that value are
   * returned.
   */
  public fun <T : Any> getAllRunning(mapper: (
    chain_id: String,
    steps_json: String,
    current_step: Long,
    total_steps: Long,
    status: String,
    updated_at: Long,
  ) -> T): Query<T> = Query(1_924_841_948, arrayOf("chain_progress"), driver, "chain_progress.sq",
      "getAllRunning",
      "SELECT chain_progress.chain_id, chain_progress.steps_json, chain_progress.current_step, chain_progress.total_steps, chain_progress.status, chain_progress.updated_at FROM chain_progress WHERE status = 'RUNNING'")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getAllRunning(): Query<Chain_progress> = getAllRunning { chain_id, steps_json,
      current_step, total_steps, status, updated_at ->
    Chain_progress(
      chain_id,
      steps_json,
      current_step,
      total_steps,
      status,
      updated_at
    )
  }

  /**
   * With INSERT OR REPLACE, a row that breaks a unique constraint replaces the row it collides
   * with, so all six columns take the passed values. The result carries the driver's affected-row
   * count.
   */
  public fun upsertChain(
    chain_id: String,
    steps_json: String,
    current_step: Long,
    total_steps: Long,
    status: String,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_850_839_514,
        """
        |INSERT OR REPLACE INTO chain_progress (chain_id, steps_json, current_step, total_steps, status, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, chain_id)
          bindString(1, steps_json)
          bindLong(2, current_step)
          bindLong(3, total_steps)
          bindString(4, status)
          bindLong(5, updated_at)
        }
    // Runs even when no row changed, so every call makes queries listening on chain_progress, such
    // as GetChainQuery, run again.
    notifyQueries(1_850_839_514) { emit ->
      emit("chain_progress")
    }
    return result
  }

  /**
   * Changes only current_step, status and updated_at; steps_json and total_steps keep their stored
   * values. An unknown chain_id matches no row and yields a count of 0, not an error.
   */
  public fun updateStep(
    current_step: Long,
    status: String,
    updated_at: Long,
    chain_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-493_631_699,
        """
        |UPDATE chain_progress
        |SET current_step = ?, status = ?, updated_at = ?
        |WHERE chain_id = ?
        """.trimMargin(), 4) {
          // Bind indexes follow the placeholder order in the SQL, which is why chain_id comes last
          // at index 3.
          bindLong(0, current_step)
          bindString(1, status)
          bindLong(2, updated_at)
          bindString(3, chain_id)
        }
    notifyQueries(-493_631_699) { emit ->
      emit("chain_progress")
    }
    return result
  }

  /**
   * Deleting a chain_id with no row affects nothing and returns a count of 0.
   */
  public fun deleteChain(chain_id: String): QueryResult<Long> {
    val result = driver.execute(1_313_772_254,
        """DELETE FROM chain_progress WHERE chain_id = ?""", 1) {
          bindString(0, chain_id)
        }
    notifyQueries(1_313_772_254) { emit ->
      emit("chain_progress")
    }
    return result
  }

  /**
   * Inner so it can reach the enclosing driver; chain_id is bound at each execution, so every run
   * reads the table's current contents.
   */
  private inner class GetChainQuery<out T : Any>(
    public val chain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chain_progress", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chain_progress", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-279_921_917,
        "SELECT chain_progress.chain_id, chain_progress.steps_json, chain_progress.current_step, chain_progress.total_steps, chain_progress.status, chain_progress.updated_at FROM chain_progress WHERE chain_id = ?",
        mapper, 1) {
      bindString(0, chain_id)
    }

    override fun toString(): String = "chain_progress.sq:getChain"
  }
}
