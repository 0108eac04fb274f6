/*
 * Reacts to each emitted salary settings value by scheduling the daily reminder and adding
 * automatic daily spending entries, each only when its own flag is set; a null emission does
 * nothing.
 */
package com.example.viewmodel

import android.app.Application
import com.example.data.SalarySettings
import com.example.util.ReminderHelper
import kotlinx.coroutines.flow.FlowCollector

class SettingsCollector(
    private val application: Application,
    private val model: SalaryViewModel
) : FlowCollector<SalarySettings?> {

    override suspend fun emit(value: SalarySettings?) {
        if (value != null) {
            if (value.dailyReminderEnabled) {
                ReminderHelper.scheduleDailyReminder(
                    application,
                    value.dailyReminderHour,
                    value.dailyReminderMinute
                )
            }
            // This check runs whether or not the reminder is enabled.
            if (value.autoAddDailySpending) {
                model.autoAddDailySpendingsIfEnabled(value)
            }
        }
    }
}
