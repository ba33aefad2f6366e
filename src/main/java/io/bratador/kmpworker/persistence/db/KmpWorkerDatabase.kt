/*
 * Declares the database entry point: a Transacter exposing one query object per table, plus a
 * companion that supplies the schema and builds instances from an SqlDriver by delegating to
 * extensions on the interface's KClass.
 */
package io.bratador.kmpworker.persistence.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.bratador.kmpworker.persistence.Chain_progressQueries
import io.bratador.kmpworker.persistence.Execution_historyQueries
import io.bratador.kmpworker.persistence.Task_eventsQueries
import io.bratador.kmpworker.persistence.TasksQueries
import io.bratador.kmpworker.persistence.db.persistence.newInstance
import io.bratador.kmpworker.persistence.db.persistence.schema

interface KmpWorkerDatabase : Transacter {
  val chain_progressQueries: Chain_progressQueries

  val execution_historyQueries: Execution_historyQueries

  val task_eventsQueries: Task_eventsQueries

  val tasksQueries: TasksQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = KmpWorkerDatabase::class.schema

    /**
     * Lets callers write KmpWorkerDatabase(driver); each call constructs a new implementation
     * whose query objects all use that driver.
     */
    operator fun invoke(driver: SqlDriver): KmpWorkerDatabase =
        KmpWorkerDatabase::class.newInstance(driver)
  }
}
