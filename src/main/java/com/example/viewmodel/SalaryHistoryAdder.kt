/*
 * Saves a salary history entry starting at local midnight of the chosen day, then brings the
 * stored settings' monthly salary in line with the newest entry. The histories are read back after
 * the insert, so the new entry competes for newest. When no settings exist, a default settings
 * object is used and may be saved.
 */
package com.example.viewmodel

import com.example.data.SalaryHistory
import com.example.data.SalarySettings
import java.util.Calendar

class SalaryHistoryAdder(
    private val monthlySalary: Double,
    private val note: String,
    private val viewModel: SalaryViewModel,
    private val effectiveStartDate: Long
) {

    suspend fun run() {
        // The daily rate assumes a 30-day month. For example, 4500.0 gives 150.0, and a zero or
        // negative salary gives 0.0.
        val dailySalaryVal = if (monthlySalary > 0.0) monthlySalary / 30.0 else 0.0
        val cal = Calendar.getInstance()
        cal.timeInMillis = effectiveStartDate
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val normalizedEffectiveStartDate = cal.timeInMillis

        val history = SalaryHistory(
            monthlySalary = monthlySalary,
            dailyRate = dailySalaryVal,
            effectiveStartDate = normalizedEffectiveStartDate,
            note = note.trim()
        )

        viewModel.repository.insertSalaryHistory(history)

        val currentSettings = viewModel.repository.getSalarySettingsDirect() ?: SalarySettings()

        // Sync the settings' monthly salary with the latest history entry if it starts on or after the work start date
        val histories = viewModel.repository.getAllSalaryHistoriesDirect()
        val latestHistory = histories.maxByOrNull { it.effectiveStartDate }
        // The newest entry by start date can be an older record rather than the one just inserted.
        // When settings were missing, its start is compared with the default start work date.
        if (latestHistory != null && latestHistory.effectiveStartDate >= currentSettings.startWorkDate) {
            val updatedSettings = currentSettings.copy(
                monthlySalary = latestHistory.monthlySalary
            )
            viewModel.repository.insertOrUpdateSalarySettings(updatedSettings)
        }

        viewModel._userNotice.tryEmit("✅ تم حفظ سجل الراتب للفيئة المالية المحدد")
    }
}
