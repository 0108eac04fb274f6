/*
 * Deletes a transaction and reverses its side effects. For spending, the transaction's day is
 * first saved through saveDeletedSpendingDate for the active user. The row is then removed and the
 * carry-over balance re-adjusted with the transaction as the removed one. Any attached voice note
 * file is deleted before the user is notified.
 */
package com.example.viewmodel

import com.example.data.Transaction
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

suspend fun SalaryViewModel.deleteTransactionCoroutine(tx: Transaction) {
    if (tx.type == "SPENDING") {
        val cal = Calendar.getInstance()
        cal.timeInMillis = tx.timestamp
        // Locale.ENGLISH keeps the date key in Western digits whatever the device locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        saveDeletedSpendingDate(activeUser.value, sdf.format(cal.time))
    }
    
    repository.deleteTransaction(tx)
    
    // Check if past-dated to adjust carry-over balance
    val currentSettings = repository.getSalarySettingsDirect()
    if (currentSettings != null) {
        // Mirror of the add path: tx is the removed transaction and null the added one.
        val adjusted = adjustOpeningBalanceForOldTx(currentSettings, tx, null)
        if (adjusted != currentSettings) {
            repository.insertOrUpdateSalarySettings(adjusted)
        }
    }
    
    // Clean up the voice note if associated
    tx.voiceNotePath?.let { path ->
        val file = File(path)
        if (file.exists()) {
            // The result of delete is ignored, so a failed file removal is silent.
            file.delete()
        }
    }
    
    _userNotice.tryEmit("🗑️ تم مسح العملية بنجاح")
    speakOutText("تم مسح العملية")
}
