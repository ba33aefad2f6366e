/*
 * Implements the database over one SqlDriver and defines its schema at version 2. The KClass
 * extensions are the route from the interface's companion to the private implementation and its
 * Schema object. Create builds all four tables in their current layout, including the tasks
 * columns priority and timeout_ms. Migrate upgrades an older database in steps, running caller
 * callbacks between the internal steps so each callback sees the schema as of its version.
 */
package io.bratador.kmpworker.persistence.db.persistence

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.bratador.kmpworker.persistence.Chain_progressQueries
import io.bratador.kmpworker.persistence.Execution_historyQueries
import io.bratador.kmpworker.persistence.Task_eventsQueries
import io.bratador.kmpworker.persistence.TasksQueries
import io.bratador.kmpworker.persistence.db.KmpWorkerDatabase
import kotlin.reflect.KClass

/**
 * Resolves KmpWorkerDatabase.Schema to the nested Schema object below.
 */
internal val KClass<KmpWorkerDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = KmpWorkerDatabaseImpl.Schema

internal fun KClass<KmpWorkerDatabase>.newInstance(driver: SqlDriver): KmpWorkerDatabase =
    KmpWorkerDatabaseImpl(driver)

/**
 * The same driver backs TransacterImpl and each of the four query objects.
 */
private class KmpWorkerDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), KmpWorkerDatabase {
  override val chain_progressQueries: Chain_progressQueries = Chain_progressQueries(driver)

  override val execution_historyQueries: Execution_historyQueries =
      Execution_historyQueries(driver)

  override val task_eventsQueries: Task_eventsQueries = Task_eventsQueries(driver)

  override val tasksQueries: TasksQueries = TasksQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Version 2 matches the layout create() writes; migrateInternal holds the only step, from
    // version 1 to 2.
    override val version: Long
      get() = 2

    // Runs the four CREATE statements in sequence with zero bound parameters, writing priority and
    // timeout_ms directly so a fresh database needs no migration.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS chain_progress (
          |    chain_id     TEXT    NOT NULL PRIMARY KEY,
          |    steps_json   TEXT    NOT NULL,   -- JSON array of step task IDs for replay
          |    current_step INTEGER NOT NULL DEFAULT 0,
          |    total_steps  INTEGER NOT NULL,
          |    status       TEXT    NOT NULL DEFAULT 'RUNNING',  -- 'RUNNING' | 'COMPLETED' | 'FAILED'
          |    updated_at   INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS execution_history (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    task_id TEXT NOT NULL,
          |    started_at INTEGER NOT NULL,
          |    completed_at INTEGER NOT NULL,
          |    duration_ms INTEGER NOT NULL,
          |    state TEXT NOT NULL,
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    error_msg TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS task_events (
          |    id          INTEGER NOT NULL PRIMARY KEY,  -- auto rowid
          |    task_id     TEXT    NOT NULL,
          |    state_type  TEXT    NOT NULL,              -- 'Success' | 'Failed' | 'Cancelled'
          |    error_msg   TEXT,                          -- Non-null for Failed states
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    will_retry  INTEGER NOT NULL DEFAULT 0,   -- 1 = true, 0 = false
          |    replayed    INTEGER NOT NULL DEFAULT 0,   -- 1 = already replayed on cold launch
          |    created_at  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE tasks (
          |    id          TEXT    NOT NULL PRIMARY KEY,
          |    type        TEXT    NOT NULL,           -- "OneTime" | "Periodic"
          |    status      TEXT    NOT NULL,           -- "PENDING" | "RUNNING" | "SUCCESS" | "FAILED"
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    payload     TEXT,                       -- Optional serialized task payload
          |    created_at  INTEGER NOT NULL,           -- Unix epoch millis
          |    priority    TEXT    NOT NULL DEFAULT 'NORMAL', -- "HIGH" | "NORMAL" | "LOW"
          |    timeout_ms  INTEGER                     -- Optional timeout in milliseconds
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // A version-1 tasks table lacks priority and timeout_ms, so both are added; priority needs
      // its NORMAL default because SQLite only adds a NOT NULL column to existing rows when it has
      // a default. With oldVersion 2 this block is skipped and nothing runs.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE tasks ADD COLUMN priority TEXT NOT NULL DEFAULT 'NORMAL'", 0)
        driver.execute(null, "ALTER TABLE tasks ADD COLUMN timeout_ms INTEGER DEFAULT NULL", 0)
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion records how far the schema has been brought. Each callback first migrates up
      // to afterVersion + 1, then runs. Example: old 1, new 2, one callback at afterVersion 1:
      // migrateInternal(1, 2) adds the columns, the callback runs, and lastVersion becomes 2. The
      // filter drops callbacks below oldVersion or at or above newVersion.
      var lastVersion = oldVersion
      callbacks.filter { it.afterVersion >= oldVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // Finishes any steps left after the last callback, or does the whole upgrade when no
      // callback applies, e.g. migrateInternal(1, 2) when none are given.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
