/*
 * Wraps five DAOs behind one class so callers reach salary settings, transactions, currencies,
 * salary histories and leave records through one object. Observable reads are exposed as Flow
 * properties built once at construction, and writes are suspend functions that forward directly to
 * the matching DAO. Salary histories are filled lazily: the first direct read that finds none runs
 * the seeding routine, which reads the current settings and transactions to pick one or two
 * starting records. Currency seeding is a separate call that callers must invoke themselves.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Single data entry point over five DAOs. Flow reads, the direct leave read and the two seed
 * functions recover from errors; every other call passes exceptions to the caller.
 */
class SalaryRepository(
    private val salaryDao: SalaryDao,
    private val transactionDao: TransactionDao,
    private val currencyDao: CurrencyDao,
    private val salaryHistoryDao: SalaryHistoryDao,
    private val leaveDao: LeaveDao
) {
    /**
     * Each catch below handles only upstream read failures. It emits the fallback once, and the
     * flow then completes, so that collector stops receiving later table changes. A null from the
     * DAO still passes through unchanged.
     */
    val salarySettings: Flow<SalarySettings?> = salaryDao.getSalarySettings()
        .catch { e ->
            android.util.Log.e("SalaryRepository", "Error reading salary settings", e)
            emit(SalarySettings()) // RECOVERY: fall back to default settings
        }
    val allTransactions: Flow<List<Transaction>> = transactionDao.getAllTransactions()
        .catch { e ->
            android.util.Log.e("SalaryRepository", "Error reading transactions", e)
            emit(emptyList()) // RECOVERY: return empty transactions
        }
    val allCurrencies: Flow<List<CurrencyItem>> = currencyDao.getAllCurrencies()
        .catch { e ->
            android.util.Log.e("SalaryRepository", "Error reading currencies", e)
            emit(emptyList()) // RECOVERY: return empty currencies
        }
    val salaryHistories: Flow<List<SalaryHistory>> = salaryHistoryDao.getAllSalaryHistories()
        .catch { e ->
            android.util.Log.e("SalaryRepository", "Error reading salary histories", e)
            emit(emptyList()) // RECOVERY: return empty salary histories
        }
    val allLeaves: Flow<List<LeaveRecord>> = leaveDao.getAllLeaves()
        .catch { e ->
            android.util.Log.e("SalaryRepository", "Error reading leaves", e)
            emit(emptyList())
        }

    /**
     * Unlike the allLeaves flow, this is a one-shot read for callers that need a snapshot. A
     * failure yields an empty list, so callers cannot tell an error from having no leaves.
     */
    suspend fun getAllLeavesDirect(): List<LeaveRecord> {
        return try {
            leaveDao.getAllLeavesDirect()
        } catch (e: Exception) {
            android.util.Log.e("SalaryRepository", "Error getting leaves direct", e)
            emptyList()
        }
    }

    suspend fun insertLeave(leave: LeaveRecord) {
        leaveDao.insertLeave(leave)
    }

    suspend fun updateLeave(leave: LeaveRecord) {
        leaveDao.updateLeave(leave)
    }

    suspend fun deleteLeaveById(id: Int) {
        leaveDao.deleteLeaveById(id)
    }

    suspend fun deleteAllLeaves() {
        leaveDao.deleteAllLeaves()
    }

    /**
     * Seeding runs only when the first read is empty, and the table is then read again. If seeding
     * fails, its error is logged and swallowed, so the second read can still return an empty list.
     * Failures of the two direct reads here are not caught.
     */
    suspend fun getAllSalaryHistoriesDirect(): List<SalaryHistory> {
        val list = salaryHistoryDao.getAllSalaryHistoriesDirect()
        if (list.isNotEmpty()) {
            return list
        }
        // Trigger backfill/seed if the list is completely empty
        seedInitialSalaryHistoryIfEmpty()
        return salaryHistoryDao.getAllSalaryHistoriesDirect()
    }

    suspend fun insertSalaryHistory(history: SalaryHistory) {
        salaryHistoryDao.insertSalaryHistory(history)
    }

    suspend fun deleteSalaryHistoryById(id: Int) {
        salaryHistoryDao.deleteSalaryHistoryById(id)
    }

    suspend fun seedInitialSalaryHistoryIfEmpty() {
        try {
            // The emptiness check guards everything, so existing histories are never overwritten
            // or added to by this routine.
            val list = salaryHistoryDao.getAllSalaryHistoriesDirect()
            if (list.isEmpty()) {
                // With no stored settings, a default SalarySettings() supplies the salary and
                // start date for the records below.
                val settings = salaryDao.getSalarySettingsDirect() ?: SalarySettings()
                val txs = transactionDao.getAllTransactionsDirect()
                
                val calAug1 = java.util.Calendar.getInstance()
                // Calendar months are zero-based, so 7 is August and 6 is July. Fields are in the
                // device's default time zone, and clearing MILLISECOND keeps effectiveStartDate exact.
                calAug1.set(2026, 7, 1, 0, 0, 0) // Aug 1, 2026
                calAug1.set(java.util.Calendar.MILLISECOND, 0)
                
                val calJul1 = java.util.Calendar.getInstance()
                calJul1.set(2026, 6, 1, 0, 0, 0) // Jul 1, 2026
                calJul1.set(java.util.Calendar.MILLISECOND, 0)
                
                // The comparison is strict, so a transaction stamped exactly at August 1 midnight
                // does not count. An empty transaction list gives false.
                val hasTxsBeforeAug1 = txs.any { it.timestamp < calAug1.timeInMillis }
                
                // Example: with no earlier transactions and a monthly salary of 90000, one record
                // is written with a daily rate of 90000 / 30 = 3000. A salary of exactly 120000
                // always takes the two-record branch, even with no earlier transactions.
                if (!hasTxsBeforeAug1 && settings.monthlySalary != 120000.0) {
                    // Just seed one starting salary record
                    val defaultHistory = SalaryHistory(
                        monthlySalary = settings.monthlySalary,
                        dailyRate = settings.monthlySalary / 30.0,
                        effectiveStartDate = settings.startWorkDate,
                        note = "الراتب الأساسي الأولي"
                    )
                    // This record starts at settings.startWorkDate, while the other branch uses
                    // fixed calendar dates.
                    salaryHistoryDao.insertSalaryHistory(defaultHistory)
                } else {
                    // Transactions before August exist, or the salary is 120000: seed July's 150,000 record plus August's update
                    val julHistory = SalaryHistory(
                        monthlySalary = 150000.0,
                        dailyRate = 5000.0,
                        effectiveStartDate = calJul1.timeInMillis,
                        note = "الراتب الشهري الأساسي (شهر 7)"
                    )
                    
                    // The August record takes the current settings. For example, 120000 gives a
                    // daily rate of 4000, and July's fixed 5000 equals 150000 / 30.
                    val augHistory = SalaryHistory(
                        monthlySalary = settings.monthlySalary,
                        dailyRate = settings.monthlySalary / 30.0,
                        effectiveStartDate = calAug1.timeInMillis,
                        note = "تحديث الراتب (شهر 8)"
                    )
                    
                    // These are two separate inserts. If the second one throws, the July record
                    // stays and the error is only logged, so the table is no longer empty and
                    // later calls will not seed again.
                    salaryHistoryDao.insertSalaryHistory(julHistory)
                    salaryHistoryDao.insertSalaryHistory(augHistory)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("SalaryRepository", "Error seeding initial salary history", e)
        }
    }

    suspend fun seedDefaultCurrenciesIfEmpty() {
        try {
            // Seeding depends only on the row count, so a single currency the user added earlier
            // stops all of the defaults from being inserted.
            val count = currencyDao.getCurrencyCount()
            if (count == 0) {
                val defaults = listOf(
                    CurrencyItem("YER", "ريال يمني", "ر.ي", "🇾🇪"),
                    CurrencyItem("SAR", "ريال سعودي", "ر.س", "🇸🇦"),
                    CurrencyItem("USD", "دولار أمريكي", "$", "💵"),
                    CurrencyItem("EGP", "جنيه مصري", "ج.م", "🇪🇬"),
                    CurrencyItem("AED", "درهم إماراتي", "د.إ", "🇦🇪"),
                    CurrencyItem("KWD", "دينار كويتي", "د.ك", "🇰🇼"),
                    CurrencyItem("QAR", "ريال قطري", "ر.ق", "🇶🇦"),
                    CurrencyItem("OMR", "ريال عماني", "ر.ع", "🇴🇲"),
                    CurrencyItem("BHD", "دينار بحريني", "د.ب", "🇧🇭"),
                    CurrencyItem("JOD", "دينار أردني", "د.أ", "🇯🇴"),
                    CurrencyItem("IQD", "دينار عراقي", "د.ع", "🇮🇶"),
                    CurrencyItem("SDG", "جنيه سوداني", "ج.س", "🇸🇩"),
                    CurrencyItem("SYP", "ليرة سورية", "ل.س", "🇸🇾"),
                    CurrencyItem("LBP", "ليرة لبنانية", "ل.ل", "🇱🇧"),
                    CurrencyItem("EUR", "يورو", "€", "🇪🇺")
                )
                // All 15 defaults go to the DAO in one batch call instead of one insert per item.
                currencyDao.insertCurrencies(defaults)
            }
        } catch (e: Exception) {
            android.util.Log.e("SalaryRepository", "Error seeding currencies", e)
        }
    }

    suspend fun insertCurrency(currency: CurrencyItem) {
        currencyDao.insertCurrency(currency)
    }

    suspend fun deleteCurrency(currency: CurrencyItem) {
        currencyDao.deleteCurrency(currency)
    }

    /**
     * No error handling here. The nullable return lets a missing settings row reach the caller, as
     * the seeding code does when it falls back to defaults.
     */
    suspend fun getSalarySettingsDirect(): SalarySettings? = salaryDao.getSalarySettingsDirect()

    suspend fun getAllTransactionsDirect(): List<Transaction> = transactionDao.getAllTransactionsDirect()

    suspend fun insertOrUpdateSalarySettings(settings: SalarySettings) {
        salaryDao.insertOrUpdateSalarySettings(settings)
    }

    suspend fun insertTransaction(transaction: Transaction) {
        transactionDao.insertTransaction(transaction)
    }

    suspend fun deleteTransaction(transaction: Transaction) {
        transactionDao.deleteTransaction(transaction)
    }

    /**
     * Deletes by id alone, for callers that hold no full Transaction object; deleteTransaction
     * above needs the object itself.
     */
    suspend fun deleteTransactionById(id: Int) {
        transactionDao.deleteTransactionById(id)
    }

    suspend fun deleteAllTransactions() {
        transactionDao.deleteAllTransactions()
    }
}
