/*
 * Daily reminder alarm set through AlarmManager. Scheduling and cancelling both build the same
 * PendingIntent from a fixed request code, so cancel finds the alarm that scheduling set, and
 * scheduling again replaces that alarm instead of adding a second one. When the alarm fires, it
 * opens MainActivity with a flag extra.
 */
package com.example.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

object ReminderHelper {

    /**
     * Shared by scheduling and cancelling; changing it would leave alarms set earlier unreachable
     * by cancel.
     */
    private const val REQUEST_CODE = 4201

    // Opens MainActivity with FROM_REMINDER, which it answers with a spoken greeting.
    private fun reminderIntent(context: Context): PendingIntent {
        val intent = Intent().setClassName(context, "com.example.MainActivity")
            .putExtra("FROM_REMINDER", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // IMMUTABLE is required for PendingIntents on recent Android versions. UPDATE_CURRENT
        // refreshes the extras of an existing matching intent.
        return PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Sets a daily repeating alarm at hour:minute, first firing at the next such time.
     */
    fun scheduleDailyReminder(context: Context, hour: Int, minute: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time that has already passed today, or is exactly now, moves to tomorrow: at 14:00
        // with hour 9, the first alarm is tomorrow at 09:00.
        if (cal.timeInMillis <= now) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Repeats daily from that first time. On newer Android, setRepeating may deliver late, and
        // RTC_WAKEUP wakes the device to fire it.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            cal.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            reminderIntent(context)
        )
    }

    fun cancelDailyReminder(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = reminderIntent(context)
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself also removes it from the system.
        pendingIntent.cancel()
    }
}
