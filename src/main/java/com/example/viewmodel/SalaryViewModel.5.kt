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

class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    private fun calculateSalaryMetrics(
        settings: SalarySettings,
        txList: List<Transaction>,
        salaryHistories: List<SalaryHistory>,
        leaves: List<LeaveRecord>
    ): SalaryMetrics {
        val calendarNow = Calendar.getInstance()

        val calStartRaw = Calendar.getInstance()
        calStartRaw.timeInMillis = settings.startWorkDate

        // Any nonzero hour, minute or second marks an intraday start; milliseconds are ignored.
        val isIntradayStart = calStartRaw.get(Calendar.HOUR_OF_DAY) != 0 ||
                calStartRaw.get(Calendar.MINUTE) != 0 ||
                calStartRaw.get(Calendar.SECOND) != 0

        val calStartMidnight = Calendar.getInstance()
        calStartMidnight.timeInMillis = settings.startWorkDate
        calStartMidnight.set(Calendar.HOUR_OF_DAY, 0)
        calStartMidnight.set(Calendar.MINUTE, 0)
        calStartMidnight.set(Calendar.SECOND, 0)
        calStartMidnight.set(Calendar.MILLISECOND, 0)

        // An intraday start counts transactions from the exact start time, otherwise from midnight
        val activePeriodStart = if (isIntradayStart) {
            settings.startWorkDate
        } else {
            calStartMidnight.timeInMillis
        }

        val calNowMidnight = Calendar.getInstance()
        // With no stop date, the period runs to today.
        calNowMidnight.timeInMillis = settings.stopWorkDate ?: calendarNow.timeInMillis
        calNowMidnight.set(Calendar.HOUR_OF_DAY, 0)
        calNowMidnight.set(Calendar.MINUTE, 0)
        calNowMidnight.set(Calendar.SECOND, 0)
        calNowMidnight.set(Calendar.MILLISECOND, 0)

        // Both ends are midnights, so this is whole days apart; elapsedDays adds 1 to count both
        // ends, e.g. start Monday and end Wednesday gives 2 + 1 = 3 days.
        val diffInDays = ((calNowMidnight.timeInMillis - calStartMidnight.timeInMillis) / (1000L * 60 * 60 * 24)).toInt()
        // A start after the end date gives 0 days, so no salary is earned and the loop never runs.
        val elapsedDays = if (calStartMidnight.timeInMillis > calNowMidnight.timeInMillis) {
            0
        } else {
            diffInDays + 1
        }

        // 1. Calculate earned salary of calendar days, respecting leaves
        var grossEarned = 0.0
        var totalLeaveDays = 0

        for (d in 0 until elapsedDays) {
            val dayMs = calStartMidnight.timeInMillis + d * (1000L * 60 * 60 * 24)
            if (LeaveUtils.isDayInLeave(dayMs, leaves)) {
                totalLeaveDays++
            } else {
                val activeHist = salaryHistories
                    .filter { it.effectiveStartDate <= dayMs }
                    .maxByOrNull { it.effectiveStartDate }
                // Each day uses the latest history entry in effect that day, else monthlySalary /
                // 30 (30000 gives 1000 a day), else 5000.
                val dailyRate = activeHist?.dailyRate ?: if (settings.monthlySalary > 0) settings.monthlySalary / 30.0 else 5000.0
                grossEarned += dailyRate
            }
        }

        // 2. Filter out settled transactions. Only transactions occurring at or after the active period start count!
        val activeTxList = txList.filter { 
            it.timestamp >= activePeriodStart && it.type != "SETTLEMENT" && it.type != "OPENING_BALANCE"
        }

        // 3. Daily Rate for absences (use current rate as default for all historical transactions and prior carryover)
        val currentDrMatch = salaryHistories
            .filter { it.effectiveStartDate <= calendarNow.timeInMillis }
            .maxByOrNull { it.effectiveStartDate }
        val defaultDailyRate = currentDrMatch?.dailyRate ?: if (settings.monthlySalary > 0) settings.monthlySalary / 30.0 else 5000.0
        // A working day is 12 hours, so 1000 a day gives about 83.33 an hour.
        val currentHourlyRate = defaultDailyRate / 12.0

        // 4. Total Absence Hours (including prior carryover, defaulting to 12.0 hours if hours is not configured or <= 0)
        val absenceTxs = activeTxList.filter { it.type == "ABSENCE" }
        // An amount of zero or less counts as a full 12-hour absence, and each prior absence
        // counts as 12 hours.
        val totalAbsenceHours = absenceTxs.sumOf { if (it.amount <= 0.0) 12.0 else it.amount } + (settings.priorAbsenceCount * 12.0)

        // Calculate dynamic absence deduction using historic rates at the time of each absence transaction!
        val absenceDeduction = absenceTxs.sumOf { tx ->
            val hours = if (tx.amount <= 0.0) 12.0 else tx.amount
            // Each absence is priced at the rate in effect on its own timestamp; prior absences
            // use the current rate.
            val txHistory = salaryHistories
                .filter { it.effectiveStartDate <= tx.timestamp }
                .maxByOrNull { it.effectiveStartDate }
            val txDailyRate = txHistory?.dailyRate ?: defaultDailyRate
            val txHourlyRate = txDailyRate / 12.0
            hours * txHourlyRate
        } + (settings.priorAbsenceCount * 12.0 * currentHourlyRate)

        // Hours become 12-hour days, e.g. 18 hours gives 1.5 absence days.
        val absenceCount = totalAbsenceHours / 12.0 // Absences counted in 12-hour days

        // 5. Spendings & Draws
        val totalSpendings = activeTxList.filter { it.type == "SPENDING" }.sumOf { it.amount } + settings.priorSpendingsAmount
        val totalDraws = activeTxList.filter { it.type == "DRAW" }.sumOf { it.amount } + settings.priorDrawsAmount
        val totalDeposits = activeTxList.filter { it.type == "DEPOSIT" }.sumOf { it.amount }

        val workedDays = max(0.0, elapsedDays.toDouble() - totalLeaveDays - absenceCount)
        
        // 6. Earned Salary Deductions
        val earnedSalary = max(0.0, grossEarned - absenceDeduction)

        // 7. Final Net Balance
        val netBalance = if (settings.isSpendingDeductedFromSalary) {
            // Spendings reduce the balance only when the setting says so; draws always do.
            earnedSalary + settings.openingBalance + totalDeposits - totalSpendings - totalDraws
        } else {
            earnedSalary + settings.openingBalance + totalDeposits - totalDraws
        }

        return SalaryMetrics(
            30,
            defaultDailyRate,
            elapsedDays,
            absenceCount,
            workedDays,
            totalSpendings,
            totalDraws,
            totalDeposits,
            earnedSalary,
            netBalance,
            settings.openingBalance
        )
    }

    internal fun adjustOpeningBalanceForOldTx(
        currentSettings: SalarySettings,
        oldTx: Transaction?,
        newTx: Transaction?
    ): SalarySettings {
        // When newTx is present its timestamp decides; with both null nothing changes.
        val txTime = newTx?.timestamp ?: oldTx?.timestamp ?: return currentSettings
        // Only transactions dated before the work start date are folded into the opening balance.
        if (txTime >= currentSettings.startWorkDate) {
            return currentSettings
        }
        
        // This uses only monthlySalary, not the salary history, unlike the metrics above.
        val defaultDailyRate = if (currentSettings.monthlySalary > 0) currentSettings.monthlySalary / 30.0 else 5000.0
        val defaultHourlyRate = defaultDailyRate / 12.0
        
        var oldEffect = 0.0
        if (oldTx != null) {
            // Types other than these four have no effect.
            when (oldTx.type) {
                "DEPOSIT" -> oldEffect = oldTx.amount
                "SPENDING" -> oldEffect = -oldTx.amount
                "ABSENCE" -> {
                    val hours = if (oldTx.amount <= 0.0) 12.0 else oldTx.amount
                    oldEffect = -(hours * defaultHourlyRate)
                }
                "DRAW" -> oldEffect = -oldTx.amount
            }
        }
        
        var newEffect = 0.0
        if (newTx != null) {
            when (newTx.type) {
                "DEPOSIT" -> newEffect = newTx.amount
                "SPENDING" -> newEffect = -newTx.amount
                "ABSENCE" -> {
                    val hours = if (newTx.amount <= 0.0) 12.0 else newTx.amount
                    newEffect = -(hours * defaultHourlyRate)
                }
                "DRAW" -> newEffect = -newTx.amount
            }
        }
        
        // Adding has no oldTx and deleting has no newTx; an edit from a 100 deposit to 150 adds
        // 50.
        val effectDiff = newEffect - oldEffect
        if (effectDiff != 0.0) {
            return currentSettings.copy(openingBalance = currentSettings.openingBalance + effectDiff)
        }
        return currentSettings
    }
}
