/*
 * Writes a new user's salary settings into the given repository, optionally wiping transactions
 * first. Settings always go in under id 1, built over any stored row so unlisted fields keep their
 * values.
 */
package com.example.viewmodel

import android.util.Log

import com.example.data.SalaryRepository
import com.example.data.SalarySettings

internal suspend fun setupNewAccount(
    isBrandNew: Boolean,
    newRepo: SalaryRepository,
    salary: Double,
    startDate: Long,
    currency: String,
    standardSpending: Double,
    dailyReminderEnabled: Boolean,
    dailyReminderHour: Int,
    dailyReminderMinute: Int,
    trimmedName: String,
    openingBalance: Double
) {
    // Any exception is logged and swallowed, so callers cannot tell whether setup succeeded.
    try {
        // Clear any existing transactions to start fresh
        if (isBrandNew) {
            // When isBrandNew is false, existing transactions are kept even though the prior
            // totals below are still zeroed.
            newRepo.deleteAllTransactions()
        }
        newRepo.seedDefaultCurrenciesIfEmpty()
        // With no stored row, a fresh SalarySettings with id 1 supplies defaults for fields not
        // set below.
        val current = newRepo.getSalarySettingsDirect() ?: SalarySettings(id = 1)
        // Prior absences, spendings and draws reset to zero, and voice is switched on.
        val updated = current.copy(
            id = 1,
            monthlySalary = salary,
            startWorkDate = startDate,
            currency = currency,
            standardSpendingAmount = standardSpending,
            priorAbsenceCount = 0,
            priorSpendingsAmount = 0.0,
            priorDrawsAmount = 0.0,
            dailyReminderEnabled = dailyReminderEnabled,
            dailyReminderHour = dailyReminderHour,
            dailyReminderMinute = dailyReminderMinute,
            employeeName = trimmedName,
            voiceEnabled = true,
            openingBalance = openingBalance
        )
        newRepo.insertOrUpdateSalarySettings(updated)
    } catch (e: Exception) {
        Log.e("SalaryViewModel", "Error registering new user account for $trimmedName", e)
    }
}
