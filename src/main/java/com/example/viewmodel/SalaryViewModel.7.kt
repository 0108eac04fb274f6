package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.SalaryHistory
import com.example.data.SalaryRepository
import com.example.data.SalarySettings
import com.example.data.Transaction
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max

class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    // Recalculates the balance of each settlement transaction, rewriting any settlement
    // whose amount no longer matches, and then saves the resulting opening balance in
    // the settings.
    private suspend fun repairSettlementBalancesIfNeeded(repo: SalaryRepository) {
        val currentSettings = repo.getSalarySettingsDirect() ?: return
        val txList = repo.getAllTransactionsDirect()
        // Sorted by time because each settlement's balance becomes the next period's opening.
        val settlementTxs = txList.filter { it.type == "SETTLEMENT" }.sortedBy { it.timestamp }
        if (settlementTxs.isEmpty()) return

        val salaryHistories = repo.getAllSalaryHistoriesDirect()

        val openingTx = txList.firstOrNull { it.type == "OPENING_BALANCE" }
        val initialOpening = openingTx?.amount ?: currentSettings.openingBalance

        val firstTxMs = txList.minOfOrNull { it.timestamp }
            ?: currentSettings.startWorkDate

        // The first period begins at the earliest of the work start date, the first transaction
        // and the opening-balance entry.
        val initialStartMs = minOf(
            currentSettings.startWorkDate,
            firstTxMs,
            openingTx?.timestamp ?: currentSettings.startWorkDate
        )

        var prevOpening = initialOpening
        var prevStartMs = initialStartMs
        var calculatedNetBalance = initialOpening
        var updatedAny = false

        fun midnight(ms: Long): Long {
            return Calendar.getInstance().apply {
                timeInMillis = ms
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }

        for (sTx in settlementTxs) {
            val sCutoffMs = sTx.timestamp
            val calStartMidnight = Calendar.getInstance().apply {
                timeInMillis = prevStartMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val calCutoffMidnight = Calendar.getInstance().apply {
                timeInMillis = sCutoffMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            val activeTxList = txList.filter { transaction ->
                transaction.timestamp >= calStartMidnight.timeInMillis &&
                transaction.timestamp <= sCutoffMs &&
                transaction.type !in setOf("SETTLEMENT", "OPENING_BALANCE") &&
                transaction.id != sTx.id
            }

            var periodEarned = 0.0
            var periodAbsenceDeduction = 0.0

            val calcCal = Calendar.getInstance().apply {
                timeInMillis = calStartMidnight.timeInMillis
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Both the start day and the cutoff day are inclusive. A period from the 1st to the
            // 3rd earns three day rates.
            while (calcCal.timeInMillis <= calCutoffMidnight.timeInMillis) {
                val dayMs = calcCal.timeInMillis
                val activeHist = salaryHistories
                    .filter { midnight(it.effectiveStartDate) <= dayMs }
                    .maxByOrNull { it.effectiveStartDate }

                // The rate comes from the latest salary history in effect that day, else monthly
                // salary / 30, else 5000. For example, 30000 a month gives 1000 a day.
                val dayRate = if (activeHist != null) activeHist.dailyRate
                else if (currentSettings.monthlySalary > 0.0) currentSettings.monthlySalary / 30.0
                else 5000.0

                periodEarned += dayRate

                val dayAbsTxs = activeTxList.filter { transaction ->
                    midnight(transaction.timestamp) == dayMs && transaction.type == "ABSENCE"
                }

                for (tx in dayAbsTxs) {
                    // An absence with zero or negative hours counts as a full 12-hour day. At 1200
                    // a day, 3 hours deducts 1200 / 12 × 3 = 300.
                    val absHours = if (tx.amount <= 0.0) 12.0 else tx.amount
                    periodAbsenceDeduction += dayRate / 12.0 * absHours
                }

                calcCal.add(Calendar.DATE, 1)
            }

            val periodSpendings = activeTxList.filter { transaction ->
                transaction.type == "SPENDING"
            }.sumOf { it.amount }

            val periodDraws = activeTxList.filter { transaction ->
                transaction.type == "DRAW"
            }.sumOf { it.amount }

            val periodDeposits = activeTxList.filter { transaction ->
                transaction.type == "DEPOSIT"
            }.sumOf { it.amount }

            // Clamped so that absences can only reduce earnings to zero, never below it.
            val netEarned = max(0.0, periodEarned - periodAbsenceDeduction)
            // Spending lowers the balance only when it is set to come out of salary. Deposits
            // always add and draws always subtract.
            val periodNetBalance = if (currentSettings.isSpendingDeductedFromSalary) {
                prevOpening + netEarned + periodDeposits - periodSpendings - periodDraws
            } else {
                prevOpening + netEarned + periodDeposits - periodDraws
            }

            // The 0.01 tolerance keeps floating-point noise from rewriting settlements that
            // already match.
            if (abs(sTx.amount - periodNetBalance) > 0.01) {
                repo.insertTransaction(sTx.copy(amount = periodNetBalance))
                updatedAny = true
            }

            calculatedNetBalance = periodNetBalance
            prevOpening = periodNetBalance
            // The next period starts at midnight after the settlement's day, so a later settlement
            // never recounts that day's salary.
            calCutoffMidnight.add(Calendar.DATE, 1)
            prevStartMs = calCutoffMidnight.timeInMillis
        }

        // Settings end up holding the last settlement's balance as the opening balance.
        if (updatedAny || abs(currentSettings.openingBalance - calculatedNetBalance) > 0.01) {
            repo.insertOrUpdateSalarySettings(currentSettings.copy(openingBalance = calculatedNetBalance))
        }
    }
}
