package io.bratador.kmpworker.persistence

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.bratador.kmpworker.persistence.db.KmpWorkerDatabase

/**
 * Creates the SQLDelight KmpWorker database on Android.
 *
 * Usage:
 * ```kotlin
 * val db = KmpWorkerDatabaseFactory.create(context)
 * ```
 */
object KmpWorkerDatabaseFactory {

    /**
     * Create the shared KmpWorker database backed by SQLDelight.
     *
     * @param context Application or Activity context.
     * @param name Database file name. Defaults to "kmpworker.db".
     */
    fun create(context: Context, name: String = "kmpworker.db"): KmpWorkerDatabase {
        // Each call builds a new driver, so two calls with the same name open two connections to
        // one file.
        val driver: SqlDriver = AndroidSqliteDriver(
            schema = KmpWorkerDatabase.Schema,
            context = context,
            name = name,
        )
        return KmpWorkerDatabase(driver)
    }

    /**
     * In-memory variant.
     */
    fun createInMemory(context: Context): KmpWorkerDatabase {
        // The in-memory data lives only as long as this driver and is lost once it closes.
        val driver: SqlDriver = AndroidSqliteDriver(
            schema = KmpWorkerDatabase.Schema,
            context = context,
            name = null, // null → in-memory
        )
        return KmpWorkerDatabase(driver)
    }
}
