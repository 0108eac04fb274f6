package com.example.util

import com.example.data.LeaveRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object LeaveUtils {

    // Local midnight of the day holding ms, so any time of day compares by calendar day.
    internal fun dayStart(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * The leave covering the calendar day of dayMs, from its start day to its end day inclusive.
     * A leave with no end date is ongoing and covers every day from its start on.
     */
    fun findLeaveForDay(dayMs: Long, leaves: List<LeaveRecord>): LeaveRecord? {
        val day = dayStart(dayMs)
        return leaves.firstOrNull { leave ->
            dayStart(leave.startDate) <= day && (leave.endDate == null || day <= dayStart(leave.endDate))
        }
    }

    fun isDayInLeave(dayMs: Long, leaves: List<LeaveRecord>): Boolean = findLeaveForDay(dayMs, leaves) != null

    fun formatLeaveDate(ms: Long): String = SimpleDateFormat("yyyy/MM/dd", Locale("ar")).format(Date(ms))

    /**
     * Whole calendar days from the start day to the end day inclusive; an ongoing leave counts up
     * to today. An end before the start gives 0.
     */
    fun calculateLeaveDays(leave: LeaveRecord): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = dayStart(leave.startDate) }
        val end = dayStart(leave.endDate ?: System.currentTimeMillis())
        var days = 0
        // Stepping by calendar day keeps the count right across daylight-saving changes.
        while (cal.timeInMillis <= end) {
            days++
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return days
    }
}
