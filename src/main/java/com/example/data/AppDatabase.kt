/*
 * Defines a Room database for transactions, salary settings, currencies, salary history and leave
 * records, and keeps one instance for each database file name in a concurrent map.
 * getDatabaseForUser turns a user name into a file name. Before Room opens a named user's new
 * file, it may copy the shared default database file, with its -wal and -shm companions, into that
 * file. It then builds the database with an explicit migration chain and a destructive fallback.
 * closeDatabaseForUser and closeDatabase remove cached instances and close them, so the next call
 * builds a fresh instance. checkpointDatabase reuses or opens a user's database and folds its
 * write-ahead log into the main file.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import java.util.concurrent.ConcurrentHashMap

/**
 * Version 13 matches the end version of the last migration. Raising it needs a matching Migration
 * added to the builder list, or the destructive fallback drops the existing tables.
 */
@Database(entities = [Transaction::class, SalarySettings::class, CurrencyItem::class, SalaryHistory::class, LeaveRecord::class], version = 13, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao
    abstract fun salaryDao(): SalaryDao
    abstract fun currencyDao(): CurrencyDao
    abstract fun salaryHistoryDao(): SalaryHistoryDao
    abstract fun leaveDao(): LeaveDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Any exception is logged as a warning and swallowed, for example when adding a column
         * that already exists. Later statements in the same migration still run, and Room never
         * sees the failure.
         */
        private fun safeExecSQL(db: androidx.sqlite.db.SupportSQLiteDatabase, sql: String) {
            try {
                db.execSQL(sql)
            } catch (e: Exception) {
                Log.w("AppDatabase", "SQL execution skipped or column already exists: $sql", e)
            }
        }

        /**
         * Adds leave_records. endDate is nullable, and reason has a text default, so an insert may
         * omit it.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(
                    db,
                    "CREATE TABLE IF NOT EXISTS `leave_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER, `reason` TEXT NOT NULL DEFAULT 'إجازة', `createdAt` INTEGER NOT NULL)"
                )
            }
        }

        /**
         * Adds salary_histories. note defaults to an empty string, and effectiveStartDate is a
         * required integer.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(
                    db,
                    "CREATE TABLE IF NOT EXISTS `salary_histories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `monthlySalary` REAL NOT NULL, `dailyRate` REAL NOT NULL, `effectiveStartDate` INTEGER NOT NULL, `note` TEXT NOT NULL DEFAULT '')"
                )
            }
        }

        /**
         * Room stores booleans as INTEGER 0/1, so existing settings rows read isWorkPaused as
         * false.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(
                    db,
                    "ALTER TABLE salary_settings ADD COLUMN isWorkPaused INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * The default of 1 makes existing settings rows read isSpendingDeductedFromSalary as true.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(
                    db,
                    "ALTER TABLE salary_settings ADD COLUMN isSpendingDeductedFromSalary INTEGER NOT NULL DEFAULT 1"
                )
            }
        }

        /**
         * Adds the currencies table, keyed by a text id.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(
                    db,
                    "CREATE TABLE IF NOT EXISTS `currencies` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `symbol` TEXT NOT NULL, `flag` TEXT NOT NULL DEFAULT '', `isCustom` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * This is the only migration from version 1, so a version 1 database jumps straight to 8,
         * while versions 4 to 7 take the 4→5→6→7→8 chain. The currencies table is also created here, and MIGRATION_8_9
         * repeats it harmlessly because of IF NOT EXISTS.
         */
        val MIGRATION_1_8 = object : Migration(1, 8) {
            // Adds the same seven columns that 4→5 through 7→8 add, one statement per column. A
            // column that already exists only fails its own statement, so the remaining columns
            // are still added.
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN openingBalance REAL NOT NULL DEFAULT 0.0")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN securityEnabled INTEGER NOT NULL DEFAULT 0")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN securityPin TEXT NOT NULL DEFAULT ''")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN biometricEnabled INTEGER NOT NULL DEFAULT 0")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN autoAddDailySpending INTEGER NOT NULL DEFAULT 0")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN themeMode TEXT NOT NULL DEFAULT 'DARK'")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN appLanguage TEXT NOT NULL DEFAULT 'ar'")
                safeExecSQL(
                    db,
                    "CREATE TABLE IF NOT EXISTS `currencies` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `symbol` TEXT NOT NULL, `flag` TEXT NOT NULL DEFAULT '', `isCustom` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * From version 4 Room walks 4→5→6→7→8 and then continues with 8→9 onward. Versions 2 and 3
         * have no path here, so they fall to the destructive fallback and are recreated empty.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN openingBalance REAL NOT NULL DEFAULT 0.0")
            }
        }

        /**
         * Adds the three security columns. The PIN column defaults to an empty string.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN securityEnabled INTEGER NOT NULL DEFAULT 0")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN securityPin TEXT NOT NULL DEFAULT ''")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN biometricEnabled INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds two columns. themeMode defaults to 'DARK' for existing rows.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN autoAddDailySpending INTEGER NOT NULL DEFAULT 0")
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN themeMode TEXT NOT NULL DEFAULT 'DARK'")
            }
        }

        /**
         * Adds appLanguage with a default of 'ar' for existing rows.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                safeExecSQL(db, "ALTER TABLE salary_settings ADD COLUMN appLanguage TEXT NOT NULL DEFAULT 'ar'")
            }
        }

        /**
         * Keyed by the result of getDatabaseNameForUser, so user names that normalize to the same
         * string share one instance.
         */
        private val instancesMap = ConcurrentHashMap<String, AppDatabase>()

        /**
         * A null, empty or whitespace-only name maps to the shared default file. Otherwise the
         * name is trimmed and lowercased, and each run of whitespace becomes one underscore, so "
         * Main  User " becomes "salary_db_main_user".
         */
        fun getDatabaseNameForUser(userName: String?): String {
            if (userName.isNullOrBlank()) return "salary_friend_database"
            val cleanName = userName.trim().lowercase().replace("\\s+".toRegex(), "_")
            return "salary_db_$cleanName"
        }

        /**
         * Returns the cached instance for the user's file name, or builds one. For a named user it
         * may first seed the file from the default database.
         */
        fun getDatabaseForUser(context: Context, userName: String?): AppDatabase {
            val dbName = getDatabaseNameForUser(userName)
            // Only named users take part in the legacy copy. A null or blank name goes straight to
            // the default file.
            if (!userName.isNullOrBlank()) {
                try {
                    val userDbFile = context.getDatabasePath(dbName)
                    // Copying happens only while the user's file does not exist yet, so it runs at
                    // most once per file.
                    if (!userDbFile.exists()) {
                        val prefs = context.getSharedPreferences("salary_app_prefs", Context.MODE_PRIVATE)
                        val legacyOwner = prefs.getString("legacy_db_owner", null)
                        val usersSet = prefs.getStringSet("registered_users", emptySet()) ?: emptySet()
                        // With no recorded owner and a registered set of {"Main User"}, this is
                        // true. A second registered user with no owner recorded gets false.
                        val isFirstUser = legacyOwner == null && usersSet.size <= 1
                        
                        // Matches the recorded owner after trimming both names and ignoring case.
                        if (isFirstUser || (legacyOwner != null && legacyOwner.trim().equals(userName.trim(), ignoreCase = true))) {
                            val defaultDbFile = context.getDatabasePath("salary_friend_database")
                            if (defaultDbFile.exists()) {
                                // In WAL mode, committed pages can still sit in the -wal file.
                                // Copying it and the -shm file keeps recent writes that the main
                                // file alone may lack.
                                defaultDbFile.copyTo(userDbFile)
                                val walFile = java.io.File(defaultDbFile.path + "-wal")
                                if (walFile.exists()) {
                                    walFile.copyTo(java.io.File(userDbFile.path + "-wal"))
                                }
                                val shmFile = java.io.File(defaultDbFile.path + "-shm")
                                if (shmFile.exists()) {
                                    shmFile.copyTo(java.io.File(userDbFile.path + "-shm"))
                                }
                                // Recording the owner lets later calls match this user by name,
                                // even after more users register and isFirstUser turns false.
                                prefs.edit().putString("legacy_db_owner", userName.trim()).apply()
                                Log.d("AppDatabase", "Migrated default salary_friend_database to $dbName for legacy owner $userName")
                            } else {
                                // Even if salary_friend_database does not exist, register this user as the legacy owner
                                prefs.edit().putString("legacy_db_owner", userName.trim()).apply()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure is only logged. The code then opens the user's file as it is,
                    // which may be a new, empty database.
                    Log.e("AppDatabase", "Error checking legacy database for $userName", e)
                }
            }

            // The map lookup avoids building a second instance for a file that is already open.
            return instancesMap[dbName] ?: try {
                // build() does not open the file. Migrations run on first access, so their
                // exceptions surface there rather than in this try.
                val database = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    dbName
                )
                    .addMigrations(
                        MIGRATION_1_8,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13
                    )
                    .fallbackToDestructiveMigration()
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build()

                // putIfAbsent returns the existing instance if another thread stored one first.
                // Otherwise it returns null, and this instance is used.
                instancesMap.putIfAbsent(dbName, database) ?: database
            } catch (e: Exception) {
                // The rebuild registers no migrations, so any version upgrade drops and recreates
                // every table.
                Log.e("AppDatabase", "Failed to build database for $dbName with migrations, rebuilding destructively", e)
                // It uses the same file name, so it replaces the data in that file rather than
                // creating a separate database.
                val destructiveDatabase = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    dbName
                )
                    .fallbackToDestructiveMigration()
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build()
                // putIfAbsent follows the same rule as above: an instance stored earlier by
                // another thread wins.
                instancesMap.putIfAbsent(dbName, destructiveDatabase) ?: destructiveDatabase
            }
        }

        /**
         * Uses the default file and skips the legacy-copy step, because the name is null.
         */
        fun getDatabase(context: Context): AppDatabase {
            return getDatabaseForUser(context, null)
        }

        /**
         * The instance is removed before it is closed, so the next getDatabaseForUser for this
         * name builds a new one. A failed close is only logged.
         */
        fun closeDatabaseForUser(userName: String?) {
            val dbName = getDatabaseNameForUser(userName)
            instancesMap.remove(dbName)?.let { db ->
                if (db.isOpen) {
                    try {
                        db.close()
                    } catch (e: Exception) {
                        android.util.Log.e("AppDatabase", "Error closing database for $dbName", e)
                    }
                }
            }
        }

        /**
         * Closes every open cached instance, then empties the map, so each later request builds
         * its database again.
         */
        fun closeDatabase() {
            instancesMap.forEach { (key, db) ->
                if (db.isOpen) {
                    try {
                        db.close()
                    } catch (e: Exception) {
                        Log.e("AppDatabase", "Error closing database $key", e)
                    }
                }
            }
            instancesMap.clear()
            synchronized(this) {
                INSTANCE = null
            }
        }

        /**
         * Calling getDatabaseForUser can build the database and, for a new named user, run the
         * legacy copy first. TRUNCATE writes the WAL back into the main file and shrinks the -wal
         * file to zero bytes, so the main file alone holds the data.
         */
        fun checkpointDatabase(context: Context, userName: String? = null) {
            try {
                val db = getDatabaseForUser(context, userName)
                if (db.isOpen) {
                    db.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor ->
                        cursor.moveToFirst()
                    }
                }
            } catch (e: Exception) {
                // Any failure, including failing to open the database, is logged as a warning and
                // not rethrown.
                Log.w("AppDatabase", "Checkpoint failed or not needed", e)
            }
        }
    }
}
