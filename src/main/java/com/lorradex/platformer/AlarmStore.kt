/*
 * Stores alarm definitions in one private preferences file. save and remove each change one key
 * with apply, which writes asynchronously, and all rebuilds an AlarmRecord from every entry. Each
 * method catches and logs its own exceptions, so callers never see a storage failure.
 */
package com.lorradex.platformer

import android.content.Context
import android.util.Log

import org.json.JSONObject

/**
 * Persists app alarm definitions so they survive a reboot.
 *
 * Backed by SharedPreferences, one key per alarm id, each storing a small JSON object.
 */
internal object AlarmStore {
    private const val PREFS = "lorradex_alarms"

    /**
     * Saving an existing id replaces its whole record.
     */
    fun save(
        context: Context,
        id: String,
        title: String,
        message: String,
        triggerAt: Long,
        repeatIntervalMs: Long
    ) {
        try {
            val json = JSONObject()
            json.put("title", title)
            json.put("message", message)
            json.put("triggerAt", triggerAt)
            // The interval is stored under the key "repeat", which all reads back.
            json.put("repeat", repeatIntervalMs)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(id, json.toString())
                .apply()
        } catch (e: Exception) {
            Log.w("AlarmStore", "save failed: ${e.message}")
        }
    }

    fun remove(context: Context, id: String) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply()
        } catch (e: Exception) {
            Log.w("AlarmStore", "remove failed: ${e.message}")
        }
    }

    fun all(context: Context): List<AlarmRecord> = try {
        // A non-string value or malformed JSON drops only that entry; a missing field reads as an
        // empty string or 0.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.mapNotNull { (id, value) ->
            try {
                val json = JSONObject(value as String)
                AlarmRecord(
                    id = id,
                    title = json.optString("title"),
                    message = json.optString("message"),
                    triggerAt = json.optLong("triggerAt"),
                    repeatIntervalMs = json.optLong("repeat")
                )
            } catch (innerException: Exception) {
                Log.w("AlarmStore", "skipping corrupt record '$id': ${innerException.message}")
                null
            }
        }
    } catch (e: Exception) {
        // If the file as a whole cannot be read, the result is an empty list.
        Log.w("AlarmStore", "kayitli hatirlatmalar okunamadi: ${e.message}")
        emptyList()
    }
}
