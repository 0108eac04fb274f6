package com.example.util

import com.example.data.LeaveRecord
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaveUtilsTest {

    private fun at(daysFromToday: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysFromToday)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun leaveCoversWholeCalendarDaysFromStartToEnd() {
        // Stored as whole days: midnight of the first day to 23:59:59.999 of the last.
        val closed = LeaveRecord(id = 1, startDate = at(-20, 0), endDate = at(-18, 23, 59) + 59_999)
        val leaves = listOf(closed)

        assertFalse(LeaveUtils.isDayInLeave(at(-21, 23, 30), leaves))
        assertTrue(LeaveUtils.isDayInLeave(at(-20, 0), leaves))
        assertTrue(LeaveUtils.isDayInLeave(at(-18, 15), leaves))
        assertFalse(LeaveUtils.isDayInLeave(at(-17, 0), leaves))
        assertEquals(3, LeaveUtils.calculateLeaveDays(closed))
        // Times inside the days, not the stored bounds, still count by calendar day.
        assertEquals(3, LeaveUtils.calculateLeaveDays(closed.copy(startDate = at(-20, 18), endDate = at(-18, 6))))
    }

    @Test
    fun ongoingLeaveRunsUpToToday() {
        val ongoing = LeaveRecord(id = 2, startDate = at(-2, 0))
        val leaves = listOf(LeaveRecord(id = 1, startDate = at(-20, 0), endDate = at(-18, 23)), ongoing)

        assertEquals(ongoing, LeaveUtils.findLeaveForDay(at(0, 9), leaves))
        assertNull(LeaveUtils.findLeaveForDay(at(-3, 12), leaves))
        assertEquals(3, LeaveUtils.calculateLeaveDays(ongoing))
    }
}
