package com.example.util

import android.app.AlarmManager
import android.content.Context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderHelperTest {

    @Test
    fun dailyReminderOpensMainActivityAtTheAskedTimeAndCancels() {
        val context = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        ReminderHelper.scheduleDailyReminder(context, 20, 30)

        val alarm = alarms.peekNextScheduledAlarm()!!
        val trigger = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(20, trigger.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, trigger.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals("com.example.MainActivity", intent.component?.className)
        assertTrue(intent.getBooleanExtra("FROM_REMINDER", false))

        ReminderHelper.cancelDailyReminder(context)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
