package io.bratador.kmpworker.persistence

/**
 * Returns the current epoch time in milliseconds.
 */
public fun currentEpochMillis(): Long = System.currentTimeMillis()
