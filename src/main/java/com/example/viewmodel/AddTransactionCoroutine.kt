/*
 * Saves a new transaction, keeps the stored carry-over balance in step with it, then tells the
 * user what was recorded. The row is inserted first, so the settings read afterwards can be
 * compared and adjusted through adjustOpeningBalanceForOldTx. A confirmation is then built from
 * the transaction type and sent both as an on-screen notice and as speech.
 */
package com.example.viewmodel

import com.example.data.Transaction
import com.example.util.AbsenceUtils
import com.example.util.ArabicNumbersToWords

suspend fun SalaryViewModel.addTransactionCoroutine(
    type: String,
    amount: Double,
    customTimestamp: Long?,
    audioPath: String?,
    textDescription: String?
) {
    // A null custom timestamp means "now"; a supplied one lets an entry be back-dated.
    val ts = customTimestamp ?: System.currentTimeMillis()
    val newTx = Transaction(
        type = type,
        amount = amount,
        timestamp = ts,
        voiceNotePath = audioPath,
        voiceText = textDescription
    )
    repository.insertTransaction(newTx)
    
    // Check if past-dated to adjust carry-over balance
    val currentSettings = repository.getSalarySettingsDirect()
    if (currentSettings != null) {
        // Null is the removed transaction and newTx the added one. Settings are written back only
        // when the helper returns something different.
        val adjusted = adjustOpeningBalanceForOldTx(currentSettings, null, newTx)
        if (adjusted != currentSettings) {
            repository.insertOrUpdateSalarySettings(adjusted)
        }
    }
    
    val currCurrency = settings.value?.currency ?: "ريال يمني"
    // toInt truncates the fraction, so 150.75 is spoken as 150.
    val friendlyAmount = ArabicNumbersToWords.convert(amount.toInt())
    val message = when (type) {
        "DEPOSIT" -> "تم تسجيل إيداع للحساب بقيمة $friendlyAmount $currCurrency"
        "SPENDING" -> "تم تسجيل صرفة بقيمة $friendlyAmount $currCurrency"
        "ABSENCE" -> {
            // For ABSENCE the amount is hours: 12 or more, or zero and below, counts as a full
            // day; 4.5 gets an hours description.
            if (amount >= 12.0 || amount <= 0.0) {
                "تم تسجيل غياب يوم كامل"
            } else {
                val hrsDesc = AbsenceUtils.formatAbsenceHoursDescription(amount)
                "تم تسجيل غياب لمدة $hrsDesc"
            }
        }
        "DRAW" -> "تم تسجيل سحبية بقيمة $friendlyAmount $currCurrency"
        else -> "تم تسجيل عملية جديدة"
    }
    _userNotice.tryEmit("✅ $message")
    speakOutText(message)
}
