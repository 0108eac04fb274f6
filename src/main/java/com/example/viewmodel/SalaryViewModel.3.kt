package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.SalarySettings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds an empty-named SalarySettings until the first combined value arrives.
     */
    private val settings: StateFlow<SalarySettings?> = kotlinx.coroutines.flow.combine(
        activeUser,
        multiDatabase.salaryDao().getSalarySettings()
    ) { user, settingsEntity ->
        settingsEntity?.let {
            // The active user's name always replaces the stored name.
            if (it.employeeName != user) it.copy(employeeName = user) else it
        } ?: SalarySettings(employeeName = user)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SalarySettings(employeeName = ""))

    suspend fun getAllWorkersBalances(cutoffDateMs: Long? = null, selectedWorkerNames: Set<String>? = null): List<WorkerBalanceItem> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val registered = registeredUsers.value
        // With no registered users, only the active user is calculated, or nobody if that is null.
        val activeList = if (registered.isNotEmpty()) registered else listOfNotNull(activeUser.value)
        
        val workersToCalculate = if (selectedWorkerNames != null) {
            // Keeps the registered order; selected names that are not registered are ignored.
            activeList.filter { it in selectedWorkerNames }
        } else {
            activeList
        }
        
        val balances = mutableListOf<WorkerBalanceItem>()
        // Fixed once so every worker is measured against the same instant; a null cutoff means
        // now.
        val effectiveCutoff = cutoffDateMs ?: System.currentTimeMillis()
        
        for (workerName in workersToCalculate) {
            try {
                val uDb = AppDatabase.getDatabaseForUser(getApplication(), workerName)
                val uSettings = uDb.salaryDao().getSalarySettingsDirect() ?: SalarySettings(employeeName = workerName)
                if (uSettings.employeeName != workerName) {
                    try {
                        uDb.salaryDao().insertOrUpdateSalarySettings(uSettings.copy(employeeName = workerName))
                    } catch (e: Exception) {
                        // Correcting the stored name is best effort; the balance is still calculated
                    }
                }

                // Runs before transactions are read so the added daily spendings count in this
                // balance.
                if (uSettings.autoAddDailySpending && uSettings.standardSpendingAmount > 0) {
                    syncAutoDailySpendingsForWorker(workerName, uDb, uSettings)
                }
                
                val txList = uDb.transactionDao().getAllTransactionsDirect()
                val salaryHistories = uDb.salaryHistoryDao().getAllSalaryHistoriesDirect()
                val leaves = uDb.leaveDao().getAllLeavesDirect()
                
                val balance = calculateWorkerBalanceAtCutoff(
                    settings = uSettings,
                    txList = txList,
                    salaryHistories = salaryHistories,
                    leaves = leaves,
                    cutoffDateMs = effectiveCutoff
                )
                
                val currency = uSettings.currency.ifBlank { "ريال" }
                // Anything within 0.001 of zero counts as no balance; amounts are truncated, so
                // 1234.9 shows as "1,234".
                val balanceText = when {
                    balance > 0.001 -> "له: ${String.format(java.util.Locale.US, "%,d", balance.toInt())} $currency"
                    balance < -0.001 -> "عليه: ${String.format(java.util.Locale.US, "%,d", kotlin.math.abs(balance).toInt())} $currency"
                    else -> "لا يوجد رصيد"
                }

                balances.add(
                    WorkerBalanceItem(
                        workerName = workerName,
                        currency = currency,
                        monthlySalary = uSettings.monthlySalary,
                        startWorkDate = uSettings.startWorkDate,
                        balance = balance,
                        balanceText = balanceText
                    )
                )
            } catch (e: Exception) {
                // A failing worker is logged and left out; the other workers are still returned.
                android.util.Log.e("SalaryViewModel", "Error calculating balance for user $workerName", e)
            }
        }
        balances
    }

}
