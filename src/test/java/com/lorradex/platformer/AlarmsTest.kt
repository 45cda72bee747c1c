/*
 * Covers pro-only scheduled notifications. Scheduling through AndroidAPI stores an AlarmRecord in
 * AlarmStore and arms an alarm. Firing runs AlarmReceiver, which posts the notification and then
 * rearms or drops the record. Boot, package-replaced and restore broadcasts rearm what is stored.
 * The shadow AlarmManager fires alarms on demand, and the last test checks
 * AlarmReceiver.nextTriggerAt on plain numbers.
 */
package com.lorradex.platformer

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    /**
     * Every schedule and cancel call answers with this event.
     */
    private val ev = "scheduledNotificationResult"
    private fun WebViewActivity.alarms() = shadowOf(getSystemService(AlarmManager::class.java))
    private fun WebViewActivity.notes() = shadowOf(getSystemService(NotificationManager::class.java))

    @Test
    fun pageSchedulesFiresRearmsAndCancels() {
        val activity = launchApp().get()
        activity.androidApi.scheduleNotification("r", "Hi", "Body", 1000L)
        // The activity's own api is not pro, so scheduling is refused.
        assertEquals("pro_required", activity.awaitEvent(ev).getString("error"))
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val api = AndroidAPI(activity, isPro = true)
        val am = activity.alarms()
        // Fires in one minute, then every hour.
        api.scheduleNotification("r", "Hi", "Body", 60_000L, 3_600_000L)
        val res = activity.awaitEvent(ev)
        // Exact alarms and the notification permission are both granted, so there is no warning.
        assertEquals(listOf(true, true, ""), listOf(res.get("success"), res.get("exact"), res.get("warning")))
        val alarm = am.peekNextScheduledAlarm()!!
        assertEquals(res.getLong("triggerAt"), alarm.triggerAtTime)
        assertEquals(listOf(AlarmRecord("r", "Hi", "Body", alarm.triggerAtTime, 3_600_000L)), AlarmStore.all(activity))
        val fired = System.currentTimeMillis()
        am.fireAlarm(alarm)
        idle()
        val n = activity.notes().allNotifications.single().extras
        assertEquals("Hi/Body", "${n.getCharSequence(Notification.EXTRA_TITLE)}/${n.getCharSequence(Notification.EXTRA_TEXT)}")
        val next = am.peekNextScheduledAlarm()!!.triggerAtTime
        // The rearm lands one interval after the firing moment, within ten seconds of slack.
        assertTrue(next - fired in 3_600_000L..3_610_000L)
        assertEquals(next, AlarmStore.all(activity).single().triggerAt)

        api.scheduleNotification("o", "One", "Shot", 0L)
        activity.awaitEvent(ev)
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        idle()
        assertEquals(2, activity.notes().size())
        // Only r's next trigger is still armed; the one-shot was not rearmed, and the next line
        // shows it left the store.
        assertEquals(listOf(next), am.scheduledAlarms.map { it.triggerAtTime })
        assertEquals(listOf("r"), AlarmStore.all(activity).map { it.id })
        api.cancelScheduledNotification("r")
        assertTrue(activity.awaitEvent(ev).getBoolean("cancelled"))
        // Cancelling removes both the alarm and the stored record.
        assertTrue(am.scheduledAlarms.isEmpty() && AlarmStore.all(activity).isEmpty())
    }

    @Test
    fun withoutExactAlarmsOrPermissionItWarnsDropsAndStillRearms() {
        val activity = launchApp().get()
        val am = activity.alarms()
        val before = System.currentTimeMillis()
        AndroidAPI(activity, isPro = true).scheduleNotification("r", "t", "m", -5_000L, 60_000L)
        val res = activity.awaitEvent(ev)
        // Both missing grants are reported together, comma-separated, in this order.
        assertEquals("inexact_alarm,notification_permission_missing", res.getString("warning"))
        assertFalse(res.getBoolean("exact"))
        // The negative delay is clamped, so the trigger is not in the past.
        assertTrue(res.getLong("triggerAt") >= before)
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        idle()
        // Posting failed for lack of permission, yet the repeating alarm is still rearmed.
        assertTrue(am.peekNextScheduledAlarm()!!.triggerAtTime >= before + 60_000L)
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        // An intent with no alarm extras posts nothing and leaves the store as it was.
        AlarmReceiver().onReceive(activity, Intent(activity, AlarmReceiver::class.java))
        assertEquals(0, activity.notes().size())
        assertEquals(1, AlarmStore.all(activity).size)
    }

    @Test
    fun bootUpdateAndRestoreRearmStoredAlarms() {
        val ctx = RuntimeEnvironment.getApplication()
        val am = ctx.getSystemService(AlarmManager::class.java)
        // A malformed entry sits in the store's prefs; rearming must skip it rather than fail.
        ctx.getSharedPreferences("lorradex_alarms", 0).edit().putString("bad", "{").commit()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, AlarmReceiver.ACTION_RESTORE)) {
            val now = System.currentTimeMillis()
            // Due 700s ago, repeating every 300s: the next phase-kept time is now - 700000 + 3 ×
            // 300000 = now + 200000.
            AlarmStore.save(ctx, "rep", "t", "m", now - 700_000L, 300_000L)
            // An expired one-shot, which rearming drops.
            AlarmStore.save(ctx, "old", "t", "m", now - 1L, 0L)
            AlarmStore.save(ctx, "soon", "t", "m", now + 900_000L, 0L)
            ctx.sendBroadcast(Intent(action))
            idle()
            assertEquals(mapOf("rep" to now + 200_000L, "soon" to now + 900_000L), AlarmStore.all(ctx).associate { it.id to it.triggerAt })
            assertEquals(listOf(now + 200_000L, now + 900_000L), shadowOf(am).scheduledAlarms.map { it.triggerAtTime }.sorted())
            // Clears the armed alarms so the next action starts from none; the saves above replace
            // records under the same ids.
            am.cancelAll()
        }
    }

    @Test
    fun nextTriggerAtKeepsPhaseAndDropsExpiredOneShots() {
        AlarmReceiver.run {
            // 1000 + 3 × 300 = 1900 is the first step strictly after 1700.
            assertEquals(1900L, nextTriggerAt(1000L, 300L, 1700L))
            // A step equal to now does not count, so 1000 moves on to 1300.
            assertEquals(1300L, nextTriggerAt(1000L, 300L, 1000L))
            assertEquals(1600L, nextTriggerAt(1000L, 300L, 1300L))
            // A trigger still in the future is returned unchanged.
            assertEquals(2000L, nextTriggerAt(2000L, 300L, 1700L))
            assertEquals(2000L, nextTriggerAt(2000L, 0L, 1999L))
            // A one-shot due exactly now counts as expired.
            assertNull(nextTriggerAt(2000L, 0L, 2000L))
            // A negative interval acts like a one-shot, so a past trigger gives null.
            assertNull(nextTriggerAt(2000L, -300L, 2500L))
        }
    }
}
