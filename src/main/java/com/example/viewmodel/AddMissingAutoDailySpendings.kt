package com.example.viewmodel

import com.example.data.AppDatabase
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.LeaveUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.sync.withLock

/**
 * Adds one SPENDING of the standard daily amount for each past working day since the start date
 * (today excluded, leave days and days after a stop skipped) that has no spending yet. Dates the
 * worker deleted such a spending on (saveDeletedSpendingDate) are never filled again. The mutex and
 * the flag keep two runs from adding the same day twice.
 */
internal suspend fun addMissingAutoDailySpendings(
    settings: SalarySettings,
    viewModel: SalaryViewModel,
    db: AppDatabase,
    workerName: String
) {
    if (!settings.autoAddDailySpending || settings.standardSpendingAmount <= 0.0) return
    viewModel.autoAddMutex.withLock {
        if (viewModel.isCheckingAutoSpendings) return
        viewModel.isCheckingAutoSpendings = true
        try {
            val dao = db.transactionDao()
            val leaves = db.leaveDao().getAllLeavesDirect()
            // Same key format as deleteTransactionCoroutine uses when it records a deleted date.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val skipDates = viewModel.getDeletedSpendingDates(workerName)
            dao.getAllTransactionsDirect().filter { it.type == "SPENDING" }
                .mapTo(skipDates) { sdf.format(it.timestamp) }

            val day = Calendar.getInstance().apply { timeInMillis = LeaveUtils.dayStart(settings.startWorkDate) }
            val todayMidnight = LeaveUtils.dayStart(System.currentTimeMillis())
            val stopMs = settings.stopWorkDate
            while (day.timeInMillis < todayMidnight && (stopMs == null || day.timeInMillis <= stopMs)) {
                val dayMs = day.timeInMillis
                if (!LeaveUtils.isDayInLeave(dayMs, leaves) && skipDates.add(sdf.format(dayMs))) {
                    // Not before the start itself, so an intraday start still counts its first day.
                    dao.insertTransaction(
                        Transaction(
                            type = "SPENDING",
                            amount = settings.standardSpendingAmount,
                            timestamp = maxOf(dayMs, settings.startWorkDate),
                            voiceText = "صرفة يومية تلقائية"
                        )
                    )
                }
                day.add(Calendar.DAY_OF_YEAR, 1)
            }
        } finally {
            viewModel.isCheckingAutoSpendings = false
        }
    }
}
