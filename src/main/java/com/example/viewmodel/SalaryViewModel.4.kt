package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.LeaveRecord
import com.example.data.SalaryHistory
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.LeaveUtils
import java.util.Calendar
import kotlin.math.max

// Works out a worker's balance as of a given cutoff date, from the opening balance,
// settlements, daily pay, absences, leave and the running totals.
class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Calculates a worker's current balance up to a specific cutoff date (inclusive).
     */
    private fun calculateWorkerBalanceAtCutoff(
        settings: SalarySettings,
        txList: List<Transaction>,
        salaryHistories: List<SalaryHistory>,
        leaves: List<LeaveRecord> = emptyList(),
        cutoffDateMs: Long
    ): Double {
        // Normalize cutoffDateMs to midnight at 00:00:00.000 for day comparison
        val cutoffMidnightCal = Calendar.getInstance().apply {
            timeInMillis = cutoffDateMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val cutoffMidnightMs = cutoffMidnightCal.timeInMillis

        // End of the cutoff day at 23:59:59.999 for including transactions on that date
        val cutoffEndCal = Calendar.getInstance().apply {
            timeInMillis = cutoffDateMs
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
        val cutoffEndOfDayMs = cutoffEndCal.timeInMillis

        val openingTx = txList.find { it.type == "OPENING_BALANCE" }
        // Only the first OPENING_BALANCE transaction is used; settings.openingBalance applies only
        // when there is none.
        val initialOpeningAmount = openingTx?.amount ?: settings.openingBalance

        // Compared with the end of the cutoff day, so a settlement later on that day still counts.
        val settlementTxs = txList.filter { it.type == "SETTLEMENT" && it.timestamp <= cutoffEndOfDayMs }
        val priorSettlement = settlementTxs.maxByOrNull { it.timestamp }

        val baseOpening: Double
        val baseStartMs: Long

        if (priorSettlement != null) {
            // Start calculating from the day after the latest settlement up to cutoff
            val nextDayCal = Calendar.getInstance().apply {
                timeInMillis = priorSettlement.timestamp
                // The cycle restarts at midnight after the settlement day, so the settlement
                // amount stands for that whole day.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            baseOpening = priorSettlement.amount
            baseStartMs = nextDayCal.timeInMillis
        } else {
            // No settlement yet, start from settings startWorkDate
            val startCal = Calendar.getInstance().apply {
                timeInMillis = settings.startWorkDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            baseOpening = initialOpeningAmount
            baseStartMs = startCal.timeInMillis
        }

        // A settlement dated on the cutoff day pushes the start past the cutoff, so its amount
        // alone is the balance.
        if (baseStartMs > cutoffEndOfDayMs) {
            return baseOpening
        }

        // Normalize work stop date to 23:59:59.999 if set
        val effectiveWorkStop = settings.stopWorkDate?.let {
            val stopCal = Calendar.getInstance().apply {
                timeInMillis = it
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }
            // The stop day is worked in full, up to its last millisecond.
            stopCal.timeInMillis
        }

        var totalEarned = 0.0
        var absenceDeduction = 0.0

        val calcCal = Calendar.getInstance().apply {
            timeInMillis = baseStartMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Transactions in the current cycle, excluding settlements and the opening balance
        val activeTxs = txList.filter {
            it.timestamp >= baseStartMs && it.timestamp <= cutoffEndOfDayMs &&
            it.type != "SETTLEMENT" && it.type != "OPENING_BALANCE"
        }

        // Both sides are local midnights, so the cutoff day itself is counted; adding DAY_OF_YEAR
        // keeps each step on midnight across daylight-saving changes.
        while (calcCal.timeInMillis <= cutoffMidnightMs) {
            val currentTime = calcCal.timeInMillis
            val isOnLeave = LeaveUtils.isDayInLeave(currentTime, leaves)

            // Skip leave days or days after the stop date
            if (!isOnLeave && (effectiveWorkStop == null || currentTime <= effectiveWorkStop)) {
                // The latest history whose start day, taken as midnight, is on or before this day
                // wins, so a rate applies from the start of its first day.
                val historyForDay = salaryHistories
                    .filter {
                        Calendar.getInstance().apply {
                            timeInMillis = it.effectiveStartDate
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }.timeInMillis <= currentTime
                    }
                    .maxByOrNull { it.effectiveStartDate }

                val dailyRate = if (historyForDay != null) {
                    historyForDay.dailyRate
                } else {
                    // A 30-day month gives the daily rate, e.g. 90000 / 30 = 3000.
                    if (settings.monthlySalary > 0.0) (settings.monthlySalary / 30.0) else 5000.0
                }

                totalEarned += dailyRate

                // Absence deductions recorded for this day
                val dayAbsenceTxs = activeTxs.filter {
                    val txCal = Calendar.getInstance().apply {
                        timeInMillis = it.timestamp
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    // Absences are matched by calendar day, so those on leave days or after the
                    // stop date are never deducted.
                    txCal == currentTime && it.type == "ABSENCE"
                }
                dayAbsenceTxs.forEach { tx ->
                    // 12 absent hours = 1 full day's pay; a non-positive amount counts as a full day
                    val outOfRackHours = if (tx.amount <= 0.0) 12.0 else tx.amount
                    // With a daily rate of 3000 and 4 absent hours, 3000 / 12 * 4 = 1000 is
                    // deducted.
                    val deduction = (dailyRate / 12.0) * outOfRackHours
                    absenceDeduction += deduction
                }
            }
            calcCal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Apply prior absence penalties (only before the first settlement)
        if (priorSettlement == null && settings.priorAbsenceCount > 0) {
            val priorDailyRate = if (settings.monthlySalary > 0.0) (settings.monthlySalary / 30.0) else 5000.0
            // Each prior absence costs one full day at the settings rate, e.g. 2 * 12 * (3000 /
            // 12) = 6000.
            val priorDeduction = settings.priorAbsenceCount * 12.0 * (priorDailyRate / 12.0)
            absenceDeduction += priorDeduction
        }

        // Apply prior spendings and draws (only before the first settlement)
        val totalPriorSpendings = if (priorSettlement == null) settings.priorSpendingsAmount else 0.0
        val totalPriorDraws = if (priorSettlement == null) settings.priorDrawsAmount else 0.0

        val totalSpendings = activeTxs
            .filter { it.type == "SPENDING" }
            .sumOf { it.amount } + totalPriorSpendings

        val totalDraws = activeTxs
            .filter { it.type == "DRAW" }
            .sumOf { it.amount } + totalPriorDraws

        val totalDeposits = activeTxs
            .filter { it.type == "DEPOSIT" }
            .sumOf { it.amount }

        // Absences can at most cancel earnings; deposits and draws are still applied, so the
        // balance itself can go below zero.
        val earnedSalary = max(0.0, totalEarned - absenceDeduction)

        // Draws are always subtracted, while spendings are subtracted only when the setting says
        // they come out of salary.
        return if (settings.isSpendingDeductedFromSalary) {
            baseOpening + earnedSalary + totalDeposits - totalSpendings - totalDraws
        } else {
            baseOpening + earnedSalary + totalDeposits - totalDraws
        }
    }
}
