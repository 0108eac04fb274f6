/*
 * Exports the active user's database file to a user-chosen content URI and reports the outcome
 * both as a long Toast and as a (success, message) pair in the Compose state. It first resolves
 * the per-user file name, then runs the checkpoint step, then copies the raw bytes. Every UI
 * update switches to the main dispatcher.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import com.example.data.AppDatabase
import com.example.viewmodel.SalaryViewModel

suspend fun copyDatabaseToUri(
    viewModel: SalaryViewModel,
    context: Context,
    uri: android.net.Uri,
    state: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>
) {
    try {
        val currentActiveUser = viewModel.activeUser.value
        val dbName = AppDatabase.getDatabaseNameForUser(currentActiveUser)
        // Runs before the file is read, so the copy includes whatever this step writes into the
        // file.
        com.example.data.AppDatabase.checkpointDatabase(context, currentActiveUser)
        val dbFile = context.getDatabasePath(dbName)
        if (!dbFile.exists()) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                val msg = "❌ لم يتم العثور على ملف قاعدة البيانات"
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                state.value = Pair(false, msg)
            }
            return
        }

        // use closes both streams even when copyTo throws, and such a failure then lands in the
        // catch below.
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            java.io.FileInputStream(dbFile).use { inputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            val msg = "✅ تم حفظ ملف قاعدة البيانات (.db) بنجاح!"
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            state.value = Pair(true, msg)
        }
    } catch (e: Exception) {
        // Any exception, from name lookup, checkpoint or copy, ends here as a false pair.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            val msg = "❌ فشل حفظ ملف قاعدة البيانات (.db)"
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            state.value = Pair(false, msg)
        }
    }
}
