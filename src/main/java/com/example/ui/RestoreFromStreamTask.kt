/*
 * Restores a salary database backup from a stream factory and switches the app to the account it
 * belongs to. The provider is called twice. The first call reads the header to confirm the data is
 * an SQLite file. The second copies the whole stream into a temporary file in the cache folder.
 * The employee name read from that copy picks the target account database. Open connections are
 * then closed, leftover sidecar files are removed, the copy replaces the database file, and the
 * name is registered as the active user. All UI feedback, including a notice for any exception,
 * runs on the Main dispatcher.
 */
package com.example.ui

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.data.AppDatabase
import com.example.viewmodel.SalaryViewModel
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreFromStreamTask(
    private val streamProvider: () -> InputStream?,
    private val context: Context,
    private val viewModel: SalaryViewModel,
    private val sourceName: String,
    private val fileOpNotification: MutableState<Pair<Boolean, String>?>,
    private val showBackupDialog: MutableState<Boolean>
) {
    /**
     * File and database work runs on the caller's dispatcher; only the notices and the relaunch
     * switch to Main.
     */
    suspend operator fun invoke() {
        try {
            // A null first stream means the source could not be opened, so a read error is shown
            // before any database is touched.
            val initialStream = streamProvider.invoke() ?: run {
                withContext(Dispatchers.Main) {
                    showRestoreReadError(sourceName, context, fileOpNotification)
                }
                return
            }

            // 1. Check SQLite header
            val headerBuffer = ByteArray(16)
            // A single read can return fewer than 16 bytes, or -1 for an empty stream; the
            // readCount check below rejects both.
            val readCount = initialStream.read(headerBuffer)
            initialStream.close()

            // The standard SQLite header is these 15 ASCII bytes followed by a NUL byte, and only
            // the 15 text bytes are compared.
            val sqliteHeader = "SQLite format 3".toByteArray(Charsets.US_ASCII)
            val isSqlite = readCount >= 15 && headerBuffer.sliceArray(0 until 15).contentEquals(sqliteHeader)

            if (!isSqlite) {
                withContext(Dispatchers.Main) {
                    showInvalidDatabaseFile(context, fileOpNotification)
                }
                return
            }

            withContext(Dispatchers.Main) {
                restoreStartedToast(context)
            }

            // 2. Copy stream to a temporary DB file in cache dir
            val tempFile = File(context.cacheDir, "temp_restore_${System.currentTimeMillis()}.db")
            // The header stream is already closed, so the provider must return a fresh stream
            // positioned at the start.
            streamProvider.invoke()?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            // 3. Query employeeName from temp file
            var extractedName: String? = null
            try {
                // Both are closed even when the query throws (a backup without the settings table).
                SQLiteDatabase.openDatabase(tempFile.path, null, SQLiteDatabase.OPEN_READONLY).use { tmpDb ->
                    tmpDb.rawQuery("SELECT employeeName FROM salary_settings WHERE id = 1 LIMIT 1", null).use { cursor ->
                        if (cursor.moveToFirst()) {
                            // getColumnIndex gives -1 when the column is absent, so getString is
                            // never called with a bad index.
                            val index = cursor.getColumnIndex("employeeName")
                            if (index >= 0) {
                                val name = cursor.getString(index)
                                if (!name.isNullOrBlank()) {
                                    // Surrounding whitespace is trimmed, so " x " and "x" resolve
                                    // to the same account database.
                                    extractedName = name.trim()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A backup without the settings table, or an unreadable file, is only logged, and
                // the fallback name below is used.
                Log.w("RestoreBackup", "Could not read employeeName from temp restored DB", e)
            }

            // Falls back to the view model's active user, or to a fixed default account name when
            // none is set.
            val backupWorkerName = if (!extractedName.isNullOrBlank()) extractedName else (viewModel.activeUser.value ?: "حساب_افتراضي")

            // 4. Restore target account DB
            val targetDbName = AppDatabase.getDatabaseNameForUser(backupWorkerName)

            // Close connections
            AppDatabase.closeDatabaseForUser(backupWorkerName)
            // Both the per-user connection and the general connection are closed before the file
            // is overwritten, so no open handle keeps using the replaced file.
            AppDatabase.closeDatabase()

            val dbFile = context.getDatabasePath(targetDbName)
            val walFile = File(dbFile.path + "-wal")
            val shmFile = File(dbFile.path + "-shm")
            val journalFile = File(dbFile.path + "-journal")

            // A leftover write-ahead log or rollback journal from the old database could otherwise
            // be applied to the newly copied file.
            if (walFile.exists()) walFile.delete()
            if (shmFile.exists()) shmFile.delete()
            if (journalFile.exists()) journalFile.delete()

            // Copy temp to target database file
            tempFile.copyTo(dbFile, overwrite = true)
            tempFile.delete() // Cleanup temp

            // Update internal employeeName
            try {
                val restoredDb = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
                // Stores the chosen account name in the restored settings row, so it matches the
                // account even when the fallback name was used. A failure here is only logged.
                restoredDb.execSQL("UPDATE salary_settings SET employeeName = ? WHERE id = 1", arrayOf(backupWorkerName))
                restoredDb.close()
            } catch (e: Exception) {
                Log.e("RestoreBackup", "Failed to update employeeName in restored DB", e)
            }

            // Register backup worker name in SharedPreferences
            val prefs = context.getSharedPreferences("salary_app_prefs", Context.MODE_PRIVATE)
            // The set returned by getStringSet is copied before it is changed. Adding a name that
            // is already registered leaves the set unchanged.
            val currentRegistered = prefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: mutableSetOf()
            currentRegistered.add(backupWorkerName)
            // apply() saves asynchronously. The restored account also becomes the active user for
            // the next launch.
            prefs.edit().putStringSet("registered_users", currentRegistered).putString("active_user", backupWorkerName).apply()

            withContext(Dispatchers.Main) {
                restoreLaunchApp(backupWorkerName, context, showBackupDialog, fileOpNotification)
            }
        } catch (e: Exception) {
            // Any failure after the header check can leave the temporary file in the cache folder.
            Log.e("RestoreBackup", "Error restoring db", e)
            withContext(Dispatchers.Main) {
                restoreFailedNotice(e, context, fileOpNotification)
            }
        }
    }
}
