package com.example.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun repo(user: String): SalaryRepository {
        val db = AppDatabase.getDatabaseForUser(context, user)
        return SalaryRepository(db.salaryDao(), db.transactionDao(), db.currencyDao(), db.salaryHistoryDao(), db.leaveDao())
    }

    @After
    fun close() = AppDatabase.closeDatabase()

    @Test
    fun rowsRoundTripAndEditReplacesById() = runBlocking {
        val r = repo("a")
        r.insertTransaction(Transaction(type = "DEPOSIT", amount = 500.0, timestamp = 2L, voiceText = "note"))
        r.insertTransaction(Transaction(type = "SPENDING", amount = 20.0, timestamp = 1L))
        r.insertCurrency(CurrencyItem("ZZZ", "name", "z", isCustom = true))
        r.insertSalaryHistory(SalaryHistory(monthlySalary = 90000.0, effectiveStartDate = 5L))
        r.insertLeave(LeaveRecord(startDate = 10L))
        val txs = r.allTransactions.first()
        assertEquals(listOf("DEPOSIT" to "note", "SPENDING" to null), txs.map { it.type to it.voiceText })
        assertEquals(listOf(CurrencyItem("ZZZ", "name", "z", "", true)), r.allCurrencies.first())
        assertEquals(3000.0, r.salaryHistories.first().single().dailyRate, 0.0)
        val leave = r.allLeaves.first().single()
        assertNull(leave.endDate)
        r.updateLeave(leave.copy(endDate = 20L))
        assertEquals(listOf(leave.copy(endDate = 20L)), r.getAllLeavesDirect())

        val edited = txs[0].copy(amount = 700.0)
        r.insertTransaction(edited)
        assertEquals(listOf(edited, txs[1]), r.allTransactions.first())
        r.deleteTransactionById(edited.id)
        assertEquals(listOf(txs[1]), r.allTransactions.first())
    }

    @Test
    fun defaultCurrenciesSeededOnce() = runBlocking {
        val r = repo("a")
        r.seedDefaultCurrenciesIfEmpty()
        r.seedDefaultCurrenciesIfEmpty()
        assertEquals(15, r.allCurrencies.first().size)
        r.insertCurrency(CurrencyItem("ZZZ", "name", "z", isCustom = true))
        r.seedDefaultCurrenciesIfEmpty()
        val all = r.allCurrencies.first()
        assertEquals(16, all.size)
        assertEquals(listOf("ZZZ"), all.filter { it.isCustom }.map { it.id })
    }

    @Test
    fun historySeededFromSettingsWhenEarlyTransactionsExist() = runBlocking {
        val r = repo("a")
        r.insertOrUpdateSalarySettings(SalarySettings(monthlySalary = 90000.0))
        r.insertTransaction(Transaction(type = "DEPOSIT", amount = 1.0, timestamp = 1L))
        val seeded = r.getAllSalaryHistoriesDirect()
        assertEquals(listOf(90000.0 to 3000.0, 150000.0 to 5000.0), seeded.map { it.monthlySalary to it.dailyRate })
        assertEquals(seeded, r.getAllSalaryHistoriesDirect())
    }

    @Test
    fun version11FileKeepsRowsAfterMigration() = runBlocking {
        val file = context.getDatabasePath(AppDatabase.getDatabaseNameForUser("x"))
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE `salary_settings` (`id` INTEGER NOT NULL, `monthlySalary` REAL NOT NULL, `startWorkDate` INTEGER NOT NULL, `stopWorkDate` INTEGER, `currency` TEXT NOT NULL, `standardSpendingAmount` REAL NOT NULL, `priorAbsenceCount` INTEGER NOT NULL, `priorSpendingsAmount` REAL NOT NULL, `priorDrawsAmount` REAL NOT NULL, `dailyReminderEnabled` INTEGER NOT NULL, `dailyReminderHour` INTEGER NOT NULL, `dailyReminderMinute` INTEGER NOT NULL, `employeeName` TEXT NOT NULL, `voiceEnabled` INTEGER NOT NULL, `openingBalance` REAL NOT NULL, `securityEnabled` INTEGER NOT NULL, `securityPin` TEXT NOT NULL, `biometricEnabled` INTEGER NOT NULL, `autoAddDailySpending` INTEGER NOT NULL, `isSpendingDeductedFromSalary` INTEGER NOT NULL, `isWorkPaused` INTEGER NOT NULL, `themeMode` TEXT NOT NULL, `appLanguage` TEXT NOT NULL, PRIMARY KEY(`id`))")
            old.execSQL("CREATE TABLE `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `amount` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `voiceNotePath` TEXT, `voiceText` TEXT)")
            old.execSQL("CREATE TABLE `currencies` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `symbol` TEXT NOT NULL, `flag` TEXT NOT NULL DEFAULT '', `isCustom` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
            old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            old.execSQL("INSERT INTO room_master_table VALUES (?, ?)", arrayOf<Any>(42, "v11"))
            old.execSQL("INSERT INTO salary_settings VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf<Any?>(1, 90000.0, 7L, null, "c", 0.0, 0, 0.0, 0.0, 1, 5, 0, "", 1, 0.0, 0, "", 0, 0, 1, 0, "DARK", "ar"))
            old.execSQL("INSERT INTO transactions (type, amount, timestamp) VALUES (?, ?, ?)", arrayOf<Any>("DRAW", 40.0, 3L))
            old.execSQL("INSERT INTO currencies VALUES (?, ?, ?, ?, ?)", arrayOf<Any>("ZZZ", "name", "z", "", 1))
            old.version = 11
        }
        val r = repo("x")
        assertEquals(90000.0, r.getSalarySettingsDirect()!!.monthlySalary, 0.0)
        assertEquals(listOf(Transaction(1, "DRAW", 40.0, 3L)), r.allTransactions.first())
        assertEquals(listOf(CurrencyItem("ZZZ", "name", "z", "", true)), r.allCurrencies.first())
        r.insertLeave(LeaveRecord(startDate = 10L, createdAt = 11L))
        r.insertSalaryHistory(SalaryHistory(monthlySalary = 90000.0, effectiveStartDate = 7L))
        assertEquals(listOf(LeaveRecord(1, 10L, null, "إجازة", 11L)), r.allLeaves.first())
        assertEquals(1, r.salaryHistories.first().single().id)
    }
}
