/*
 * Holds one persisted alarm, as AlarmStore.all rebuilds it.
 */
package com.lorradex.platformer

data class AlarmRecord(
    val id: String,
    val title: String,
    val message: String,
    val triggerAt: Long,
    val repeatIntervalMs: Long
)
