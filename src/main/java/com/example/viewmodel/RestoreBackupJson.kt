/*
 * Restores a JSON backup into one user's repository. It picks a user name from the backup's
 * settings, saves that user in shared preferences as registered and active, and points the current
 * repository flow at that user's repository. Only after that switch does it write the settings and
 * replace the transactions, so the data lands in that user's store. Nothing is registered or
 * written unless a "settings" key exists, yet the call still reports success.
 */
package com.example.viewmodel

import android.util.Log

import com.example.data.SalarySettings
import com.example.data.Transaction

import org.json.JSONObject

/**
 * Returns false only when something throws (parsing, a read or a write); the error is logged and a
 * failure notice is emitted instead of rethrowing.
 */
internal suspend fun SalaryViewModel.restoreBackupJson(jsonString: String): Boolean {
    try {
        val jsonObject = JSONObject(jsonString)
        
        // 1. Extract target user name from backup
        var targetName: String = activeUser.value ?: ""
        if (jsonObject.has("settings")) {
            val settingsObj = jsonObject.getJSONObject("settings")
            val importedName = settingsObj.optString("employeeName", "").trim()
            if (importedName.isNotBlank()) {
                targetName = importedName
            } else {
                // The fixed fallback name is used only when both the imported name and the active
                // user are blank.
                if (targetName.isBlank()) targetName = "حساب_افتراضي"
            }
            
            // Register the user and make it the active one
            val current = sharedPrefs.getStringSet("registered_users", setOf())?.toMutableSet() ?: mutableSetOf()
            current.add(targetName)
            sharedPrefs.edit().putStringSet("registered_users", current).putString("active_user", targetName).apply()
            registeredUsers.value = current.toList().sorted()
            activeUser.value = targetName
            
            // Switch to the repository of the target user
            val repoTarget = getRepoForUser(targetName)
            currentRepoFlow.value = repoTarget
            
            // Uses the single settings row with id 1. Most numeric fields try the current key,
            // then an older key, then a default. For example, with neither "startWorkDate" nor
            // "startDate" present, the start date becomes the current time.
            val settings = SalarySettings(
                id = 1,
                monthlySalary = settingsObj.optDouble("monthlySalary", 150000.0),
                startWorkDate = settingsObj.optLong("startWorkDate", settingsObj.optLong("startDate", System.currentTimeMillis())),
                stopWorkDate = if (settingsObj.has("stopWorkDate") && settingsObj.getLong("stopWorkDate") > 0) settingsObj.getLong("stopWorkDate") else null,
                currency = settingsObj.optString("currency", "ريال يمني"),
                standardSpendingAmount = settingsObj.optDouble("standardSpendingAmount", settingsObj.optDouble("standardSpending", 2000.0)),
                priorAbsenceCount = settingsObj.optInt("priorAbsenceCount", settingsObj.optInt("priorAbsences", 0)),
                priorSpendingsAmount = settingsObj.optDouble("priorSpendingsAmount", settingsObj.optDouble("priorSpendings", 0.0)),
                priorDrawsAmount = settingsObj.optDouble("priorDrawsAmount", settingsObj.optDouble("priorDraws", 0.0)),
                dailyReminderEnabled = settingsObj.optBoolean("dailyReminderEnabled", true),
                dailyReminderHour = settingsObj.optInt("dailyReminderHour", 5),
                dailyReminderMinute = settingsObj.optInt("dailyReminderMinute", 0),
                employeeName = targetName,
                voiceEnabled = settingsObj.optBoolean("voiceEnabled", true),
                openingBalance = settingsObj.optDouble("openingBalance", 0.0),
                securityEnabled = settingsObj.optBoolean("securityEnabled", false),
                securityPin = settingsObj.optString("securityPin", ""),
                biometricEnabled = settingsObj.optBoolean("biometricEnabled", false),
                autoAddDailySpending = settingsObj.optBoolean("autoAddDailySpending", false),
                isSpendingDeductedFromSalary = settingsObj.optBoolean("isSpendingDeductedFromSalary", true),
                themeMode = settingsObj.optString("themeMode", "DARK"),
                appLanguage = settingsObj.optString("appLanguage", "ar")
            )
            // The preference and active-user changes above stay in place if this write or any
            // later step throws.
            repoTarget.insertOrUpdateSalarySettings(settings)
            
            // 2. Extract transactions
            if (jsonObject.has("transactions")) {
                // getJSONArray throws when "transactions" is not an array, which ends in the catch
                // block.
                val txArray = jsonObject.getJSONArray("transactions")
                // Existing transactions are cleared only when the backup has the key, so a backup
                // without it keeps them. If an element fails partway, the deletions and the rows
                // already inserted remain.
                repoTarget.deleteAllTransactions()
                for (i in 0 until txArray.length()) {
                    val obj = txArray.getJSONObject(i)
                    val vNote = obj.optString("voiceNotePath", obj.optString("audioNotePath", ""))
                    val vText = obj.optString("voiceText", obj.optString("note", ""))
                    val type = obj.optString("type", "SPENDING")
                    val amount = obj.optDouble("amount", 0.0)
                    val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    
                    // Ids from the backup are not read, so every restored row is built with id 0.
                    val transaction = Transaction(
                        id = 0,
                        type = type,
                        amount = amount,
                        timestamp = timestamp,
                        voiceNotePath = if (vNote.isBlank()) null else vNote,
                        voiceText = if (vText.isBlank()) null else vText
                    )
                    repoTarget.insertTransaction(transaction)
                }
            }
        }
        
        // When the backup has no settings, targetName here is the active user, or empty if there
        // is none.
        _userNotice.tryEmit("✅ تم استعادة النسخة الاحتياطية بنجاح لـ ($targetName)!")
        return true
    } catch (e: Exception) {
        Log.e("SalaryViewModel", "Error restoring backup JSON", e)
        // The same format-error notice is emitted whatever threw, including a repository write.
        _userNotice.tryEmit("❌ فشلت استعادة النسخة الاحتياطية. صيغة الملف غير صحيحة.")
        return false
    }
}
