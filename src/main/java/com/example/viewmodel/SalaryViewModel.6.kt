package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.LeaveUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class SalaryViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val _userNotice = MutableSharedFlow<String>()

    fun settleAndLockAccount(cutOffDateMs: Long) {
        viewModelScope.launch {
            val currentSettings = getRepository().getSalarySettingsDirect() ?: SalarySettings()
            val txList = getRepository().getAllTransactionsDirect()
            
            // حساب نطاق الفترة المالية [تاريخ البداية الأولي بجداول الإعدادات، تاريخ الإقفال 23:59:59]
            val calCutoffEnd = Calendar.getInstance().apply {
                timeInMillis = cutOffDateMs
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }
            val effectiveCutoffMs = calCutoffEnd.timeInMillis
            
            val calStartMidnight = Calendar.getInstance().apply {
                timeInMillis = currentSettings.startWorkDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            val calCutoffMidnight = Calendar.getInstance().apply {
                timeInMillis = cutOffDateMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            var totalEarnedSalary = 0.0
            var absenceDeduction = 0.0
            
            val allHistories = getRepository().getAllSalaryHistoriesDirect()
            val allLeaves = getRepository().getAllLeavesDirect()
            
            val periodTransactions = txList.filter {
                // Earlier settlements and opening balances are excluded so a carried balance is
                // not counted twice. Both ends of the range are inclusive.
                it.timestamp in calStartMidnight.timeInMillis..effectiveCutoffMs &&
                it.type != "SETTLEMENT" && it.type != "OPENING_BALANCE"
            }
            
            val daysCal = Calendar.getInstance().apply {
                timeInMillis = calStartMidnight.timeInMillis
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            // Days run from the first midnight to the cut-off midnight inclusive. Adding a day
            // keeps each value at midnight, which the equality test on transactions relies on.
            while (daysCal.timeInMillis <= calCutoffMidnight.timeInMillis) {
                val dayMs = daysCal.timeInMillis
                val isOnLeave = LeaveUtils.isDayInLeave(dayMs, allLeaves)
                
                val historyForDay = allHistories
                    .filter { h ->
                        val hCal = Calendar.getInstance().apply {
                            timeInMillis = h.effectiveStartDate
                            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                        }
                        hCal.timeInMillis <= dayMs
                    }
                    .maxByOrNull { it.effectiveStartDate }
                    
                val activeDailyWorkRate = if (historyForDay != null) {
                    historyForDay.dailyRate
                } else if (currentSettings.monthlySalary > 0) {
                    // A monthly salary is spread over 30 days; for example, 6000 gives 200 per
                    // day.
                    currentSettings.monthlySalary / 30.0
                } else {
                    5000.0
                }
                
                // Leave days earn nothing, but absences recorded on them are still deducted below.
                if (!isOnLeave) {
                    totalEarnedSalary += activeDailyWorkRate
                }
                
                val dayAbsences = periodTransactions.filter {
                    val txCal = Calendar.getInstance().apply {
                        timeInMillis = it.timestamp
                        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                    }
                    txCal.timeInMillis == dayMs && it.type == "ABSENCE"
                }
                // A non-positive amount counts as a full 12-hour absence
                for (absTx in dayAbsences) {
                    val hours = if (absTx.amount <= 0) 12.0 else absTx.amount
                    // The hourly rate is the daily rate ÷ 12; for example, 3 hours at 200 per day
                    // deducts 50.
                    absenceDeduction += (activeDailyWorkRate / 12.0) * hours
                }
                
                daysCal.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            if (currentSettings.priorAbsenceCount > 0) {
                val priorHistory = allHistories
                    .filter { h -> h.effectiveStartDate <= calCutoffEnd.timeInMillis }
                    .maxByOrNull { it.effectiveStartDate }
                    
                val priorDailyRate = if (priorHistory != null) {
                    priorHistory.dailyRate
                } else if (currentSettings.monthlySalary > 0) {
                    currentSettings.monthlySalary / 30.0
                } else {
                    5000.0
                }
                // Each prior absence deducts one full day: the count × 12 hours × (rate ÷ 12). For
                // example, 3 absences at a rate of 200 deduct 600.
                val priorAbsenceReduction = currentSettings.priorAbsenceCount * 12.0 * (priorDailyRate / 12.0)
                absenceDeduction += priorAbsenceReduction
            }
            
            val periodSpendings = periodTransactions.filter { it.type == "SPENDING" }.sumOf { it.amount } + currentSettings.priorSpendingsAmount
            val periodDraws = periodTransactions.filter { it.type == "DRAW" }.sumOf { it.amount } + currentSettings.priorDrawsAmount
            val periodDeposits = periodTransactions.filter { it.type == "DEPOSIT" }.sumOf { it.amount }
            
            // Deductions can reduce earnings to zero but not below. Draws and spendings can still
            // make the closing balance negative.
            val actualEarnedAfterAbsence = maxOf(0.0, totalEarnedSalary - absenceDeduction)
            
            // Spendings, including prior ones, reduce the balance only when the setting says they
            // come out of the salary.
            val finalClosingBalance = if (currentSettings.isSpendingDeductedFromSalary) {
                currentSettings.openingBalance + actualEarnedAfterAbsence + periodDeposits - periodSpendings - periodDraws
            } else {
                currentSettings.openingBalance + actualEarnedAfterAbsence + periodDeposits - periodDraws
            }
            
            val datePart = SimpleDateFormat("yyyy/MM/dd", Locale("ar")).format(Date(effectiveCutoffMs))
            val settlementTx = Transaction(
                type = "SETTLEMENT",
                amount = finalClosingBalance,
                timestamp = effectiveCutoffMs,
                note = "🔒 تصفية وإقفال حساب وتدوير الرصيد"
            )
            getRepository().insertTransaction(settlementTx)
            
            // The next period starts the day after the cut-off and carries the closing balance forward
            val nextPeriodStartMs = calCutoffMidnight.apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
            // The prior counters are reset because they are now included in the carried balance.
            val updatedSettings = currentSettings.copy(
                openingBalance = finalClosingBalance,
                startWorkDate = nextPeriodStartMs,
                lastNotificationShownDate = null,
                priorAbsenceCount = 0,
                priorDrawsAmount = 0.0,
                priorSpendingsAmount = 0.0,
                hasShownSettlementReminder = false
            )
            getRepository().insertOrUpdateSalarySettings(updatedSettings)
            
            repairSettlementBalancesIfNeeded(getRepository())
            
            _userNotice.tryEmit("🔒 تم تصفية وإقفال حساب الفترة حتى $datePart وتدوير الصافي (${finalClosingBalance.toInt()} ريال) بنجاح")
            
            speakOutText("تمت تصفية وإقفال حساب الفترة وتدوير الصافي المتبقي بنجاح")
        }
    }
}
