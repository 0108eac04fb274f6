package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SalaryHistory
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.ReminderHelper
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Salary settings, history and transactions go through the repository; the writes run in
 * viewModelScope.
 */
class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    // Database streams
    private val settings: StateFlow<SalarySettings> = repository.salarySettings.map { it ?: SalarySettings() }.stateIn(viewModelScope, SharingStarted.Eagerly, SalarySettings())

    /* ================= Salary Tracker Methods ================= */

    fun updateSalarySettings(
        salary: Double,
        startDate: Long,
        currency: String,
        standardSpending: Double,
        priorAbsences: Int,
        priorSpendings: Double,
        priorDraws: Double,
        dailyReminderEnabled: Boolean,
        dailyReminderHour: Int,
        dailyReminderMinute: Int,
        employeeName: String,
        voiceEnabled: Boolean,
        openingBalance: Double,
        securityEnabled: Boolean,
        securityPin: String,
        biometricEnabled: Boolean,
        autoAddDailySpending: Boolean,
        isSpendingDeductedFromSalary: Boolean,
        isWorkPaused: Boolean,
        themeMode: String,
        appLanguage: String
    ) {
        // All steps run in order inside one coroutine.
        viewModelScope.launch {
            val currentSettings = repository.getSalarySettingsDirect() ?: SalarySettings()

            var finalOpeningBalance = openingBalance
            var finalStartWorkDate = startDate
            var finalPriorWorkingDays = priorAbsences
            var finalPriorDailySpendings = priorSpendings
            var finalPriorDailyWithdrawals = priorDraws

            // A settlement runs only when a positive salary already exists, the salary changes and
            // the start date is unchanged; changing the date as well skips it and keeps the
            // submitted opening balance and prior values.
            if (currentSettings.monthlySalary > 0 && salary != currentSettings.monthlySalary && startDate == currentSettings.startWorkDate) {
                // Salary changed while the start date stayed the same: settle the old contract first
                val allTx = repository.getAllTransactionsDirect()
                // Metrics use the old settings because the new ones are saved only later in this
                // coroutine; moving the save above this would settle against the new salary.
                val oldMetrics = calculateSalaryMetrics(currentSettings, allTx)
                
                // Carry the old net balance over and restart the contract from now
                finalOpeningBalance = oldMetrics.netBalance
                // The new contract starts now, and the settlement shares this timestamp.
                finalStartWorkDate = System.currentTimeMillis()
                finalPriorWorkingDays = 0
                finalPriorDailySpendings = 0.0
                finalPriorDailyWithdrawals = 0.0

                // Record a SETTLEMENT transaction that closes the previous contract in history
                repository.insertTransaction(
                    Transaction(
                        type = "SETTLEMENT",
                        amount = oldMetrics.netBalance,
                        timestamp = finalStartWorkDate,
                        description = "🔒 تصفية وإقفال حساب وتعديل الراتب إلى ${salary.toInt()} (الراتب السابق: ${currentSettings.monthlySalary.toInt()})"
                    )
                )
            }
            
            // Copying keeps every stored field not passed here.
            val newSettings = currentSettings.copy(
                monthlySalary = salary,
                startWorkDate = finalStartWorkDate,
                currency = currency,
                standardAllowedDailySpending = standardSpending,
                priorWorkingDays = finalPriorWorkingDays,
                priorDailySpendings = finalPriorDailySpendings,
                priorDailyWithdrawals = finalPriorDailyWithdrawals,
                isDailyReminderEnabled = dailyReminderEnabled,
                dailyReminderHour = dailyReminderHour,
                dailyReminderMinute = dailyReminderMinute,
                userName = employeeName,
                isVoiceAlertsEnabled = voiceEnabled,
                openingBalance = finalOpeningBalance,
                isPasswordProtectionEnabled = securityEnabled,
                securityPassword = securityPin,
                isBiometricLoginEnabled = biometricEnabled,
                isSysAutoAddSpendingEnabled = autoAddDailySpending,
                isSpendingDeductedFromWithdrawals = isSpendingDeductedFromSalary,
                isWorkingDaysPaused = isWorkPaused,
                themeMode = themeMode,
                appLanguage = appLanguage
            )
            // Settings are saved before the history entry and the opening-balance check.
            repository.insertOrUpdateSalarySettings(newSettings)

            // Create accurate midnight timestamp for salary history entry
            val cal = Calendar.getInstance()
            // Truncates to midnight in the device's default time zone, e.g. 14:35 becomes 00:00 of
            // the same day.
            cal.timeInMillis = finalStartWorkDate
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val midnightStartWorkDate = cal.timeInMillis

            // Record the salary in the salary history
            repository.insertSalaryHistory(
                SalaryHistory(
                    monthlySalary = salary,
                    postponedDailyAverage = salary / 30.0,
                    updateDate = midnightStartWorkDate,
                    reason = "تحديث إعدادات الراتب"
                )
            )

            // Create an opening balance transaction if no opening balance or settlement exists yet and there is an actual balance to declare
            val firstTransactions = repository.getAllTransactionsDirect()
            // This read comes after any settlement insert, so a fresh settlement blocks a second
            // opening-balance entry for the carried net balance.
            val hasOpening = firstTransactions.any { it.type == "OPENING_BALANCE" || it.type == "SETTLEMENT" }
            // Tolerance treats floating residue such as 1e-9 as zero, so no empty opening entry is
            // written.
            if (!hasOpening && abs(finalOpeningBalance) > 0.001) {
                repository.insertTransaction(
                    Transaction(
                        type = "OPENING_BALANCE",
                        amount = finalOpeningBalance,
                        timestamp = finalStartWorkDate,
                        description = if (finalOpeningBalance >= 0) "رصيد افتتاحي سابق (له)" else "رصيد افتتاحي سابق (عليه سلف)"
                    )
                )
            }

            // Set active login
            if (employeeName.isNotBlank()) {
                loginUser(employeeName)
            }

            // Daily alarms
            if (dailyReminderEnabled) {
                // Scheduling or cancelling on every save keeps the alarm in step with the stored
                // flag.
                ReminderHelper.scheduleDailyReminder(getApplication<Application>(), dailyReminderHour, dailyReminderMinute)
            } else {
                ReminderHelper.cancelDailyReminder(getApplication<Application>())
            }

            speakOutText("تم تحديث إعدادات الراتب والتنبيه الصوتي اليومي بنجاح")
        }
    }

    fun addTransaction(
        type: String,
        amount: Double,
        audioPath: String? = null,
        text: String? = null,
        customTimestamp: Long? = null
    ) {
        viewModelScope.launch {
            // Passes this view model to the repository along with the transaction data.
            repository.addTransactionCoroutine(type, amount, customTimestamp, audioPath, text, this@SalaryViewModel)
        }
    }

}
