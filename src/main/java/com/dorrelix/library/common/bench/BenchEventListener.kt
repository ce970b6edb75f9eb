/*
 * Receives benchmark events as an integer code plus a millisecond timestamp.
 */
package com.dorrelix.library.common.bench

interface BenchEventListener {
    fun onEvent(event: Int, timestampMillis: Long)
}
