/*
 * Exercises the generated queries of each table on an in-memory database: the task queue, task
 * events, chain progress and execution history. It also covers transactions and change listeners.
 * Each test inserts rows by position and checks order, filtering and deletion through the read
 * queries.
 */
package io.bratador.kmpworker.persistence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QueriesTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with empty tables.
     */
    private val db = KmpWorkerDatabaseFactory.createInMemory(RuntimeEnvironment.getApplication())

    /**
     * Fixes the columns no test varies: type OneTime, no retries, no payload, no timeout.
     */
    private fun insertTask(id: String, status: String = "PENDING", priority: String = "NORMAL", createdAt: Long = 1) =
        db.tasksQueries.insertTask(id, "OneTime", status, 0, null, createdAt, priority, null)

    @Test
    fun taskQueue() {
        insertTask("low", priority = "LOW", createdAt = 1)
        insertTask("normal", createdAt = 1)
        insertTask("high-late", priority = "HIGH", createdAt = 5)
        insertTask("high-early", status = "RUNNING", priority = "HIGH", createdAt = 2)
        // An unknown priority still counts as pending, but it sorts after LOW even with the
        // earliest time.
        insertTask("other", priority = "URGENT", createdAt = 0)
        insertTask("done", status = "SUCCESS", priority = "HIGH", createdAt = 0)
        // This id is already stored, so the first row stays: six rows in all, and low keeps LOW.
        insertTask("low", priority = "HIGH", createdAt = 9)

        // The pending list takes PENDING and RUNNING rows, HIGH before NORMAL before LOW, earliest
        // created first within a priority; done is SUCCESS and is left out.
        assertEquals(listOf("high-early", "high-late", "normal", "low", "other"), db.tasksQueries.getPending().executeAsList().map { it.id })
        assertEquals(6, db.tasksQueries.getAll().executeAsList().size)
        assertEquals("LOW", db.tasksQueries.getById("low").executeAsOne().priority)

        // Arguments are status, retry count, then id; a FAILED row drops out of the pending list.
        db.tasksQueries.updateStatus("FAILED", 3, "low")
        assertEquals(Tasks("low", "OneTime", "FAILED", 3, null, 1, "LOW", null), db.tasksQueries.getById("low").executeAsOne())
        db.tasksQueries.deleteTask("normal")
        assertNull(db.tasksQueries.getById("normal").executeAsOneOrNull())
        assertEquals(listOf("high-early", "high-late", "other"), db.tasksQueries.getPending().executeAsList().map { it.id })
    }

    @Test
    fun taskEvents() {
        val events = db.task_eventsQueries
        // Events are inserted out of time order to show that getUnreplayed sorts them by created
        // time.
        events.insertEvent("a", "Failed", "boom", 1, 1, 10)
        events.insertEvent("a", "Success", null, 0, 0, 30)
        events.insertEvent("a", "Cancelled", null, 0, 0, 20)
        events.insertEvent("b", "Success", null, 0, 0, 5)
        val unreplayed = events.getUnreplayed().executeAsList()
        assertEquals(listOf(5L, 10L, 20L, 30L), unreplayed.map { it.created_at })
        assertEquals("boom", unreplayed[1].error_msg)

        events.markReplayed(unreplayed[1].id)
        events.markReplayed(unreplayed[3].id)
        assertEquals(listOf(5L, 20L), events.getUnreplayed().executeAsList().map { it.created_at })
        // pruneOld deletes only replayed events older than the cutoff. Of times 5, 10, 20 and 30,
        // only the replayed 10 goes, so the count is 1.
        assertEquals(1L, events.pruneOld(25).value)
        // Task a still has the unreplayed 20 and the replayed 30, and both are deleted.
        assertEquals(2L, events.deleteForTask("a").value)
        assertEquals(listOf("b"), events.getUnreplayed().executeAsList().map { it.task_id })
    }

    @Test
    fun chainProgress() {
        val chains = db.chain_progressQueries
        chains.upsertChain("c1", "[\"a\"]", 0, 1, "RUNNING", 1)
        // Upserting an existing chain id replaces its row rather than adding a second one.
        chains.upsertChain("c1", "[\"a\",\"b\"]", 0, 2, "RUNNING", 2)
        chains.upsertChain("c2", "[\"x\"]", 1, 1, "COMPLETED", 3)
        assertEquals(Chain_progress("c1", "[\"a\",\"b\"]", 0, 2, "RUNNING", 2), chains.getChain("c1").executeAsOne())
        assertEquals(listOf("c1"), chains.getAllRunning().executeAsList().map { it.chain_id })

        // Arguments are the new step, status and update time, then the chain id; once COMPLETED,
        // the chain leaves getAllRunning.
        chains.updateStep(2, "COMPLETED", 4, "c1")
        assertEquals(Chain_progress("c1", "[\"a\",\"b\"]", 2, 2, "COMPLETED", 4), chains.getChain("c1").executeAsOne())
        assertEquals(emptyList<Chain_progress>(), chains.getAllRunning().executeAsList())
        chains.deleteChain("c1")
        assertNull(chains.getChain("c1").executeAsOneOrNull())
    }

    @Test
    fun executionHistory() {
        val history = db.execution_historyQueries
        history.insertRecord("a", 90, 100, 10, "SUCCESS", 0, null)
        history.insertRecord("b", 250, 300, 50, "FAILED", 2, "boom")
        history.insertRecord("c", 150, 200, 50, "SUCCESS", 0, null)

        val recent = history.getRecent(2).executeAsList()
        // Ids count up from 1 in insert order, so b has id 2; getRecent lists the newest first and
        // stops at the limit.
        assertEquals(Execution_history(2, "b", 250, 300, 50, "FAILED", 2, "boom"), recent[0])
        assertEquals(listOf("b", "c"), recent.map { it.task_id })
        assertEquals(listOf("c", "a"), history.getByState("SUCCESS", 10).executeAsList().map { it.task_id })
        assertEquals(listOf("c"), history.getByState("SUCCESS", 1).executeAsList().map { it.task_id })

        // The cutoff 150 removes a, whose times both lie below it, and keeps c, which starts
        // exactly at 150.
        history.pruneOld(150)
        assertEquals(listOf("b", "c"), history.getRecent(10).executeAsList().map { it.task_id })
        history.deleteAll()
        assertEquals(emptyList<Execution_history>(), history.getRecent(10).executeAsList())
    }

    @Test
    fun transactionKeepsOrUndoesAllItsStatements() {
        db.transaction {
            insertTask("kept")
            db.chain_progressQueries.upsertChain("c1", "[\"kept\"]", 0, 1, "RUNNING", 1)
        }
        // runCatching swallows the error, so the test can check that the failed transaction left
        // nothing behind.
        runCatching {
            db.transaction {
                insertTask("undone")
                db.task_eventsQueries.insertEvent("undone", "Success", null, 0, 0, 1)
                error("fails")
            }
        }

        // The first transaction kept both its task and its chain row; the second lost both its
        // task and its event.
        assertEquals(listOf("kept"), db.tasksQueries.getAll().executeAsList().map { it.id })
        assertEquals("RUNNING", db.chain_progressQueries.getChain("c1").executeAsOne().status)
        assertEquals(emptyList<Task_events>(), db.task_eventsQueries.getUnreplayed().executeAsList())
    }

    @Test
    fun listenerIsToldOfChangesToItsTableOnly() {
        var told = 0
        // The listener belongs to one query and fires only when the tasks table changes, not on
        // writes to other tables.
        db.tasksQueries.getPending().addListener { told++ }

        db.chain_progressQueries.upsertChain("c1", "[]", 0, 0, "RUNNING", 1)
        assertEquals(0, told)
        insertTask("t1")
        assertEquals(1, told)
    }
}
