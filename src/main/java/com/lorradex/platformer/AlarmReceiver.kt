package com.lorradex.platformer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Runs when an app-scheduled alarm fires, and restores pending alarms after a reboot /
 * app update (AlarmManager alarms are wiped when the device restarts).
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Boot, package replacement and ACTION_RESTORE only re-arm stored alarms; they never show
        // a notification.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_RESTORE -> {
                rescheduleAll(context)
                return
            }
        }

        // An intent without an id is ignored.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: ""
        val repeatIntervalMs = intent.getLongExtra(EXTRA_REPEAT_INTERVAL_MS, 0L)

        showNotification(context, id, title, message)

        if (repeatIntervalMs > 0L) {
            // The next occurrence is one interval from now.
            val nextTriggerAt = System.currentTimeMillis() + repeatIntervalMs
            // scheduleAlarm saves this same record again before arming it.
            AlarmStore.save(context, id, title, message, nextTriggerAt, repeatIntervalMs)
            // Re-arm for the next occurrence.
            scheduleAlarm(context, id, title, message, nextTriggerAt, repeatIntervalMs)
        } else {
            // one-shot alarm has been delivered; it must not survive a reboot.
            AlarmStore.remove(context, id)
        }
    }

    private fun showNotification(context: Context, id: String, title: String, message: String) {
        // On Android 13 and later, a missing notification permission drops the notification.
        // Repeating alarms are still re-armed afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Notification '$id' dropped: POST_NOTIFICATIONS not granted")
            return
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again does not duplicate it, so doing it on every
            // delivery is harmless.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Scheduled Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // The notification id comes from the alarm id's hash, so a new firing of the same alarm
        // replaces its old notification.
        nm.notify(id.hashCode(), n)
    }

    companion object {
        const val ACTION_RESTORE = "com.lorradex.template.RESTORE_ALARMS"
        /**
         * These extra keys must match between armAlarm and onReceive.
         */
        private const val EXTRA_ID = "id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_REPEAT_INTERVAL_MS = "repeatIntervalMs"
        private const val CHANNEL_ID = "lorradex_scheduled_channel"
        private const val TAG = "AlarmReceiver"

        data class ScheduleOutcome(val success: Boolean, val exact: Boolean) {
            val warning: String
                get() = when {
                    !success -> "alarm_failed"
                    !exact -> "inexact_alarm"
                    else -> ""
                }
        }

        internal fun nextTriggerAt(triggerAtMs: Long, repeatIntervalMs: Long, now: Long): Long? {
            // Advance by more than one interval only as much as needed to get a fire time in the
            // future, preserving triggerAtMs's phase rather than resetting it to "now + interval".
            return when {
                // Example: triggerAt 1000, interval 300, now 1700 gives 1000 + (700/300 + 1) * 300
                // = 1900. When now equals triggerAt, the result is one interval later, so it is
                // always strictly in the future.
                repeatIntervalMs > 0L -> if (triggerAtMs > now) triggerAtMs else triggerAtMs + ((now - triggerAtMs) / repeatIntervalMs + 1) * repeatIntervalMs

                // A one-shot alarm whose time is not strictly in the future yields null and is
                // dropped.
                triggerAtMs > now -> triggerAtMs
                else -> null
            }

        }

        /**
         * Whether this app can currently schedule exact alarms. Always true below Android 12.
         */
        fun canScheduleExactAlarms(context: Context): Boolean {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Treat any failure to query as "cannot confirm", not a crash.
                try {
                    am.canScheduleExactAlarms()
                } catch (_: Exception) {
                    false
                }
            } else true
        }

        private fun armAlarm(
            context: Context,
            id: String,
            title: String,
            message: String,
            triggerAtMs: Long,
            repeatIntervalMs: Long
        ): ScheduleOutcome {
            return try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java)
                intent.putExtra(EXTRA_ID, id)
                intent.putExtra(EXTRA_TITLE, title)
                intent.putExtra(EXTRA_MESSAGE, message)
                intent.putExtra(EXTRA_REPEAT_INTERVAL_MS, repeatIntervalMs)
                // The request code and the intent's component identify the alarm, and
                // PendingIntent matching ignores extras. FLAG_UPDATE_CURRENT therefore replaces
                // the extras of an alarm already armed with this id.
                val pi = PendingIntent.getBroadcast(
                    context,
                    id.hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Exact scheduling when the OS allows it; otherwise fall back to an inexact
                // alarm that still fires while idle, which is not a failure.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExactAlarms(context)) {
                    try {
                        // RTC_WAKEUP: the trigger time is wall-clock millis, as from
                        // System.currentTimeMillis().
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
                        ScheduleOutcome(success = true, exact = true)
                    } catch (_: SecurityException) {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
                        ScheduleOutcome(success = true, exact = false)
                    }
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
                    ScheduleOutcome(success = true, exact = false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to schedule alarm", e)
                ScheduleOutcome(success = false, exact = false)
            }
        }

        /**
         * Schedule (or reschedule) an app alarm + persist it for reboot recovery.
         * The outcome tells whether arming succeeded and whether the alarm is exact.
         */
        fun scheduleAlarm(
            context: Context,
            id: String,
            title: String,
            message: String,
            triggerAtMs: Long,
            repeatIntervalMs: Long = 0L
        ): ScheduleOutcome {
            // Persist FIRST, so even a failed arm is recoverable on the next boot.
            AlarmStore.save(context, id, title, message, triggerAtMs, repeatIntervalMs)
            return armAlarm(context, id, title, message, triggerAtMs, repeatIntervalMs)
        }

        fun cancelAlarm(context: Context, id: String) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
            // This must build the same component and request code as armAlarm for am.cancel to
            // match.
            val pi = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
            pi.cancel()
            AlarmStore.remove(context, id)
        }

        /**
         * Re-arms every persisted alarm: repeating alarms move to their next future occurrence,
         * expired one-shot alarms are dropped.
         */
        fun rescheduleAll(context: Context) {
            val now = System.currentTimeMillis()
            // armAlarm is used instead of scheduleAlarm, so a record is rewritten only when its
            // trigger time moved.
            for (record in AlarmStore.all(context)) {
                when (val next = nextTriggerAt(record.triggerAt, record.repeatIntervalMs, now)) {
                    null -> AlarmStore.remove(context, record.id)
                    else -> {
                        // Destructuring follows AlarmRecord's field order. triggerAt is skipped in
                        // favour of next.
                        val (id, title, message, _, repeatIntervalMs) = record
                        if (next != record.triggerAt) {
                            AlarmStore.save(context, id, title, message, next, repeatIntervalMs)
                        }
                        // The outcome is ignored, and the stored record is kept for the next
                        // restore.
                        armAlarm(context, id, title, message, next, repeatIntervalMs)
                    }
                }
            }
        }


    }
}
