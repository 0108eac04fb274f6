/*
 * Binds the abstract AppDatabase to SQLite through Room: it creates, drops and validates five
 * tables and hands out one DAO instance per table family. Room calls createOpenDelegate when the
 * database file is opened. Its delegate builds the schema on a fresh file, runs the pre-migration
 * hook before migrations, and checks afterwards that the tables on disk match the column sets
 * declared here. createInvalidationTracker and clearAllTables list the same five table names,
 * which the DAOs share through this instance. Any change to a table needs matching edits in
 * createAllTables, dropAllTables, onValidateSchema, the tracker list, the clear list and the
 * version number.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room builds this concrete subclass of AppDatabase, so nothing else needs to construct it or pass
 * in connections; each DAO receives this instance and runs its queries through it.
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Each DAO sits behind a Kotlin lazy delegate, so it is built only on the first call to its
     * accessor. Every later call returns that same object. The default lazy mode synchronizes, so
     * two threads asking at once still share one instance.
     */
    private val _salaryDao = lazy {
        SalaryDao_Impl(this)
    }

    private val _transactionDao = lazy {
        TransactionDao_Impl(this)
    }

    private val _currencyDao = lazy {
        CurrencyDao_Impl(this)
    }

    private val _salaryHistoryDao = lazy {
        SalaryHistoryDao_Impl(this)
    }

    private val _leaveDao = lazy {
        LeaveDao_Impl(this)
    }

    /**
     * Room asks for this delegate when it opens the file. Room then picks createAllTables for a
     * new file or migrations for an older version, and calls onValidateSchema after either path.
     */
    override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 13 is compared with the version stored in the file. The first hash is the
        // identity written into room_master_table, and a file carrying a different identity at the
        // same version is rejected. Opening a file with a lower stored version makes Room look for
        // migrations up to 13, and createAutoMigrations below contributes none.
        val _openDelegate = object : RoomOpenDelegate(13, "3c11211a5d0307e6580a9999cf4bc704", "ec83e0bde894de9adc99156bd7c8da56") {
            override fun createAllTables(connection: SQLiteConnection) {
                // The id column is a plain INTEGER key without AUTOINCREMENT, so the caller
                // chooses the id. Inserting a settings row with an id that already exists
                // conflicts with the stored row. Only stopWorkDate may be NULL, so every other
                // field needs a value on every write.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `salary_settings` (`id` INTEGER NOT NULL, `monthlySalary` REAL NOT NULL, `startWorkDate` INTEGER NOT NULL, `stopWorkDate` INTEGER, `currency` TEXT NOT NULL, `standardSpendingAmount` REAL NOT NULL, `priorAbsenceCount` INTEGER NOT NULL, `priorSpendingsAmount` REAL NOT NULL, `priorDrawsAmount` REAL NOT NULL, `dailyReminderEnabled` INTEGER NOT NULL, `dailyReminderHour` INTEGER NOT NULL, `dailyReminderMinute` INTEGER NOT NULL, `employeeName` TEXT NOT NULL, `voiceEnabled` INTEGER NOT NULL, `openingBalance` REAL NOT NULL, `securityEnabled` INTEGER NOT NULL, `securityPin` TEXT NOT NULL, `biometricEnabled` INTEGER NOT NULL, `autoAddDailySpending` INTEGER NOT NULL, `isSpendingDeductedFromSalary` INTEGER NOT NULL, `isWorkPaused` INTEGER NOT NULL, `themeMode` TEXT NOT NULL, `appLanguage` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // AUTOINCREMENT lets SQLite assign ids that are never reused after deletes. The
                // voice columns are the only nullable ones, so a transaction can be stored without
                // any voice data.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `amount` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `voiceNotePath` TEXT, `voiceText` TEXT)")
                // Currencies are keyed by a TEXT id rather than a number, so callers supply the
                // key themselves and two rows with the same id collide.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `currencies` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `symbol` TEXT NOT NULL, `flag` TEXT NOT NULL, `isCustom` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `salary_histories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `monthlySalary` REAL NOT NULL, `dailyRate` REAL NOT NULL, `effectiveStartDate` INTEGER NOT NULL, `note` TEXT NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `leave_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER, `reason` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
                // room_master_table is Room's bookkeeping table, kept apart from the app's own
                // tables. Row id 42 holds the identity hash that later opens check.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c11211a5d0307e6580a9999cf4bc704')")
            }

            // Only the five app tables are dropped here. room_master_table survives, and
            // createAllTables overwrites its row with INSERT OR REPLACE.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `salary_settings`")
                connection.execSQL("DROP TABLE IF EXISTS `transactions`")
                connection.execSQL("DROP TABLE IF EXISTS `currencies`")
                connection.execSQL("DROP TABLE IF EXISTS `salary_histories`")
                connection.execSQL("DROP TABLE IF EXISTS `leave_records`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            // The invalidation tracker is set up on every open, so observers of the DAOs' Flow
            // queries receive change notices on this connection.
            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Room-managed FTS sync triggers are removed before any migration runs, so a migration
            // can alter tables without old triggers firing. None of these five tables is declared
            // as FTS, since the shadow table map below is empty.
            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Each table is checked in turn, and the first table that differs ends the check with
            // a failure. If all five match, validation succeeds. The equals test compares column
            // names, types, nullability, primary key positions and defaults, along with the empty
            // foreign key and index sets.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsSalarySettings = mutableMapOf<String, TableInfo.Column>()
                // The arguments are column name, declared type, NOT NULL flag, position within the
                // primary key (1 for the only key column, 0 elsewhere), default value, and a
                // marker that the column comes from the entity.
                _columnsSalarySettings["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["monthlySalary"] = TableInfo.Column("monthlySalary", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["startWorkDate"] = TableInfo.Column("startWorkDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                // The false flag matches the nullable stopWorkDate in createAllTables. Making it
                // NOT NULL on one side only would fail validation.
                _columnsSalarySettings["stopWorkDate"] = TableInfo.Column("stopWorkDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["currency"] = TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["standardSpendingAmount"] = TableInfo.Column("standardSpendingAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["priorAbsenceCount"] = TableInfo.Column("priorAbsenceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["priorSpendingsAmount"] = TableInfo.Column("priorSpendingsAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["priorDrawsAmount"] = TableInfo.Column("priorDrawsAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["dailyReminderEnabled"] = TableInfo.Column("dailyReminderEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["dailyReminderHour"] = TableInfo.Column("dailyReminderHour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["dailyReminderMinute"] = TableInfo.Column("dailyReminderMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["employeeName"] = TableInfo.Column("employeeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["voiceEnabled"] = TableInfo.Column("voiceEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["openingBalance"] = TableInfo.Column("openingBalance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["securityEnabled"] = TableInfo.Column("securityEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["securityPin"] = TableInfo.Column("securityPin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["biometricEnabled"] = TableInfo.Column("biometricEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["autoAddDailySpending"] = TableInfo.Column("autoAddDailySpending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["isSpendingDeductedFromSalary"] = TableInfo.Column("isSpendingDeductedFromSalary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["isWorkPaused"] = TableInfo.Column("isWorkPaused", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["themeMode"] = TableInfo.Column("themeMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalarySettings["appLanguage"] = TableInfo.Column("appLanguage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _foreignKeysSalarySettings = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesSalarySettings = mutableSetOf<TableInfo.Index>()
                val _infoSalarySettings = TableInfo("salary_settings", _columnsSalarySettings, _foreignKeysSalarySettings, _indicesSalarySettings)
                // TableInfo.read reads the live column list and key information from the
                // connection for the named table, so the comparison reflects the file as it stands
                // after creation or migration.
                val _existingSalarySettings = TableInfo.read(connection, "salary_settings")
                // For example, if a migrated file lacked appLanguage, the map read from disk would
                // have 22 columns against the 23 declared here. The check would fail with a
                // message showing both Expected and Found.
                if (!_infoSalarySettings.equals(_existingSalarySettings)) {
                    return RoomOpenDelegate.ValidationResult(false, "salary_settings(com.example.data.SalarySettings).\n Expected:\n" + _infoSalarySettings + "\n" + " Found:\n" + _existingSalarySettings)
                }
                val _columnsTransactions = mutableMapOf<String, TableInfo.Column>()
                _columnsTransactions["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsTransactions["type"] = TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsTransactions["amount"] = TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsTransactions["timestamp"] = TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsTransactions["voiceNotePath"] = TableInfo.Column("voiceNotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsTransactions["voiceText"] = TableInfo.Column("voiceText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _foreignKeysTransactions = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesTransactions = mutableSetOf<TableInfo.Index>()
                val _infoTransactions = TableInfo("transactions", _columnsTransactions, _foreignKeysTransactions, _indicesTransactions)
                val _existingTransactions = TableInfo.read(connection, "transactions")
                if (!_infoTransactions.equals(_existingTransactions)) {
                    return RoomOpenDelegate.ValidationResult(false, "transactions(com.example.data.Transaction).\n Expected:\n" + _infoTransactions + "\n" + " Found:\n" + _existingTransactions)
                }
                val _columnsCurrencies = mutableMapOf<String, TableInfo.Column>()
                _columnsCurrencies["id"] = TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsCurrencies["name"] = TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsCurrencies["symbol"] = TableInfo.Column("symbol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsCurrencies["flag"] = TableInfo.Column("flag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsCurrencies["isCustom"] = TableInfo.Column("isCustom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _foreignKeysCurrencies = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesCurrencies = mutableSetOf<TableInfo.Index>()
                val _infoCurrencies = TableInfo("currencies", _columnsCurrencies, _foreignKeysCurrencies, _indicesCurrencies)
                val _existingCurrencies = TableInfo.read(connection, "currencies")
                if (!_infoCurrencies.equals(_existingCurrencies)) {
                    return RoomOpenDelegate.ValidationResult(false, "currencies(com.example.data.CurrencyItem).\n Expected:\n" + _infoCurrencies + "\n" + " Found:\n" + _existingCurrencies)
                }
                val _columnsSalaryHistories = mutableMapOf<String, TableInfo.Column>()
                _columnsSalaryHistories["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalaryHistories["monthlySalary"] = TableInfo.Column("monthlySalary", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalaryHistories["dailyRate"] = TableInfo.Column("dailyRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalaryHistories["effectiveStartDate"] = TableInfo.Column("effectiveStartDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsSalaryHistories["note"] = TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _foreignKeysSalaryHistories = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesSalaryHistories = mutableSetOf<TableInfo.Index>()
                val _infoSalaryHistories = TableInfo("salary_histories", _columnsSalaryHistories, _foreignKeysSalaryHistories, _indicesSalaryHistories)
                val _existingSalaryHistories = TableInfo.read(connection, "salary_histories")
                if (!_infoSalaryHistories.equals(_existingSalaryHistories)) {
                    return RoomOpenDelegate.ValidationResult(false, "salary_histories(com.example.data.SalaryHistory).\n Expected:\n" + _infoSalaryHistories + "\n" + " Found:\n" + _existingSalaryHistories)
                }
                val _columnsLeaveRecords = mutableMapOf<String, TableInfo.Column>()
                _columnsLeaveRecords["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsLeaveRecords["startDate"] = TableInfo.Column("startDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                // endDate is nullable, so a leave record can be stored with no end date.
                _columnsLeaveRecords["endDate"] = TableInfo.Column("endDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsLeaveRecords["reason"] = TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                _columnsLeaveRecords["createdAt"] = TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val _foreignKeysLeaveRecords = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesLeaveRecords = mutableSetOf<TableInfo.Index>()
                val _infoLeaveRecords = TableInfo("leave_records", _columnsLeaveRecords, _foreignKeysLeaveRecords, _indicesLeaveRecords)
                val _existingLeaveRecords = TableInfo.read(connection, "leave_records")
                if (!_infoLeaveRecords.equals(_existingLeaveRecords)) {
                    return RoomOpenDelegate.ValidationResult(false, "leave_records(com.example.data.LeaveRecord).\n Expected:\n" + _infoLeaveRecords + "\n" + " Found:\n" + _existingLeaveRecords)
                }
                // This point is reached only after all five tables have matched, and a null
                // message stands for success.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * The shadow table map and the view map are both empty, so changes are tracked directly on the
     * five named tables. A new table missing from this list would not notify Flow observers.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = mutableMapOf<String, String>()
        val _viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "salary_settings", "transactions", "currencies", "salary_histories", "leave_records")
    }

    /**
     * This wipes the rows of all five tables but keeps their schema. The false flag matches the
     * empty foreign key sets declared for every table in onValidateSchema.
     */
    public override fun clearAllTables() {
        super.performClear(false, "salary_settings", "transactions", "currencies", "salary_histories", "leave_records")
    }

    /**
     * Room checks each DAO's required type converters against those registered on the database,
     * keyed by the DAO interface class.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        _typeConvertersMap.put(SalaryDao::class, SalaryDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(TransactionDao::class, TransactionDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CurrencyDao::class, CurrencyDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SalaryHistoryDao::class, SalaryHistoryDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(LeaveDao::class, LeaveDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * This returns an empty set, so no AutoMigrationSpec class has to be supplied when the
     * database is built.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    /**
     * This returns an empty list and ignores the specs map, so only migrations supplied some other
     * way can move an older file to version 13.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations = ArrayList<Migration>()
        return _autoMigrations
    }

    /**
     * Each accessor returns the lazily created DAO, so repeated calls hand back the same object.
     */
    public override fun salaryDao(): SalaryDao = _salaryDao.value

    public override fun transactionDao(): TransactionDao = _transactionDao.value

    public override fun currencyDao(): CurrencyDao = _currencyDao.value

    public override fun salaryHistoryDao(): SalaryHistoryDao = _salaryHistoryDao.value

    public override fun leaveDao(): LeaveDao = _leaveDao.value
}
