package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.CurrencyItem
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.ArabicTtsHelper
import com.example.util.SpeechRecognizerHelper
import com.example.util.VoiceRecorderHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Holds the helper fields and the methods for automatic daily spendings, version checks,
// backup export and restore, currency and salary history edits, and cleanup when the model
// is cleared.
// Members used here but declared elsewhere in this class:
//   val activeUser: MutableStateFlow<String>
//   val repository: SalaryRepository
//   suspend fun syncAutoDailySpendingsForWorker(workerName: String, uDb: AppDatabase, settings: SalarySettings): Any?
class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    // ── Helpers ────────────────────────────────────────────────────────────────
    private val ttsHelper =
            ArabicTtsHelper(application) {
                // Initialization complete
            }

    private val _userNotice = MutableSharedFlow<String>(extraBufferCapacity = 2)

    private val recorderHelper =
            VoiceRecorderHelper(application) { filePath, transcribedText ->
                viewModelScope.launch(Dispatchers.IO) {
                    transcribedText?.let { parseVoiceAndAutoSave(it, filePath, this@SalaryViewModel) }
                }
                // Update playing state
                _isPlaying.value = false
            }

    private var speechRecognizerHelper: SpeechRecognizerHelper? = null

    // Automatically execute daily spending if enabled
    internal fun autoAddDailySpendingsIfEnabled(settings: SalarySettings) {
        viewModelScope.launch(Dispatchers.IO) {
            val activeUserName = activeUser.value ?: return@launch
            val targetUserDb =
                AppDatabase.getDatabaseForUser(
                    getApplication<Application>(),
                    activeUserName,
                )
            syncAutoDailySpendingsForWorker(activeUserName, targetUserDb, settings)
        }
    }

    // ── Upgrade Checker ────────────────────────────────────────────────────────
    fun checkForUpdates(isManual: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            checkForUpdatesBody(isManual, this@SalaryViewModel)
        }
    }

    internal fun isRemoteVersionNewer(remoteCode: Int, remoteName: String): Boolean {
        val localVersionCode = 131
        val localVersionName = "1.3.1"

        // المقارنة الأولية باستخدام العدد الصحيح
        // لو رقم النسخة البعيدة أكبر من المحلية، سواء بفارق خطوة أو أكثر، اقبلها كجديدة!
        if (remoteCode > localVersionCode && remoteCode >= 100) {
            return true
        }

        // في حال تساوى رقم الكود أو كان أقل، نعتمد على المقارنة النصية لرقم الإصدار (مثل 1.0.5 مقابل 1.0.4)
        val localParts = localVersionName.split(".").mapNotNull { it.trim().toIntOrNull() }
        val remoteParts = remoteName.split(".").mapNotNull { it.trim().toIntOrNull() }

        if (localParts.isEmpty() || remoteParts.isEmpty()) return false

        val maxLength = maxOf(localParts.size, remoteParts.size)
        for (i in 0 until maxLength) {
            val localPart = if (i < localParts.size) localParts[i] else 0
            val remotePart = if (i < remoteParts.size) remoteParts[i] else 0
            if (remotePart > localPart) return true
            if (remotePart < localPart) return false
        }
        return false
    }

    // ── JSON Backups ───────────────────────────────────────────────────────────
    suspend fun exportBackupJson(): String =
            withContext(Dispatchers.IO) {
                val settings = repository.getSalarySettingsDirect() ?: SalarySettings()
                val transactions = repository.getAllTransactionsDirect()

                val settingsObj =
                        JSONObject().apply {
                            put("id", settings.id)
                            put("monthlySalary", settings.monthlySalary)
                            put("startWorkDate", settings.startWorkDate)
                            put("stopWorkDate", settings.stopWorkDate ?: 0L)
                            put("currency", settings.currency)
                            put("standardSpendingAmount", settings.standardSpendingAmount)
                            put("priorAbsenceCount", settings.priorAbsenceCount)
                            put("priorSpendingsAmount", settings.priorSpendingsAmount)
                            put("priorDrawsAmount", settings.priorDrawsAmount)
                            put("dailyReminderEnabled", settings.dailyReminderEnabled)
                            put("dailyReminderHour", settings.dailyReminderHour)
                            put("dailyReminderMinute", settings.dailyReminderMinute)
                            put("employeeName", settings.employeeName)
                            put("voiceEnabled", settings.voiceEnabled)
                            put("openingBalance", settings.openingBalance)
                            put("securityEnabled", settings.securityEnabled)
                            put("securityPin", settings.securityPin)
                            put("biometricEnabled", settings.biometricEnabled)
                            put("autoAddDailySpending", settings.autoAddDailySpending)
                            put("isSpendingDeductedFromSalary", settings.isSpendingDeductedFromSalary)
                            put("themeMode", settings.themeMode)
                            put("appLanguage", settings.appLanguage)
                        }

                val txArray = JSONArray()
                for (tx in transactions) {
                    val txObj =
                            JSONObject().apply {
                                put("id", tx.id)
                                put("type", tx.type)
                                put("amount", tx.amount)
                                put("timestamp", tx.timestamp)
                                put("voiceNotePath", tx.voiceNotePath ?: "")
                                put("voiceText", tx.voiceText ?: "")
                            }
                    txArray.put(txObj)
                }

                JSONObject()
                        .apply {
                            put("version", 1)
                            put("appName", "SmartWorkerAccount")
                            put("exportDate", System.currentTimeMillis())
                            put("settings", settingsObj)
                            put("transactions", txArray)
                        }
                        .toString(2)
            }

    suspend fun restoreBackupJson(jsonString: String): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val root = JSONObject(jsonString)
                    val settingsObj = root.optJSONObject("settings") ?: return@withContext false
                    val txArray = root.optJSONArray("transactions") ?: JSONArray()

                    val currentSettings =
                            repository.getSalarySettingsDirect()
                                    ?: SalarySettings(
                                            monthlySalary = 0.0,
                                            startWorkDate = System.currentTimeMillis()
                                    )

                    val importedSettings =
                            currentSettings.copy(
                                    monthlySalary = settingsObj.getDouble("monthlySalary"),
                                    startWorkDate = settingsObj.getLong("startWorkDate"),
                                    stopWorkDate =
                                            if (settingsObj.getLong("stopWorkDate") == 0L) null
                                            else settingsObj.getLong("stopWorkDate"),
                                    currency = settingsObj.getString("currency"),
                                    standardSpendingAmount =
                                            settingsObj.getDouble("standardSpendingAmount"),
                                    priorAbsenceCount = settingsObj.getInt("priorAbsenceCount"),
                                    priorSpendingsAmount =
                                            settingsObj.getDouble("priorSpendingsAmount"),
                                    priorDrawsAmount = settingsObj.getDouble("priorDrawsAmount"),
                                    dailyReminderEnabled =
                                            settingsObj.optBoolean("dailyReminderEnabled", false),
                                    dailyReminderHour = settingsObj.optInt("dailyReminderHour", 20),
                                    dailyReminderMinute =
                                            settingsObj.optInt("dailyReminderMinute", 0),
                                    employeeName =
                                            settingsObj.optString("employeeName", "Usuario Modelo"),
                                    voiceEnabled = settingsObj.optBoolean("voiceEnabled", true),
                                    openingBalance = settingsObj.optDouble("openingBalance", 0.0),
                                    securityEnabled = settingsObj.optBoolean("securityEnabled", false),
                                    securityPin = settingsObj.optString("securityPin", ""),
                                    biometricEnabled = settingsObj.optBoolean("biometricEnabled", false),
                                    autoAddDailySpending = settingsObj.optBoolean("autoAddDailySpending", false),
                                    isSpendingDeductedFromSalary = settingsObj.optBoolean("isSpendingDeductedFromSalary", false),
                                    themeMode = settingsObj.optString("themeMode", "SYSTEM"),
                                    appLanguage = settingsObj.optString("appLanguage", "ar")
                            )

                    repository.upsertSalarySettings(importedSettings)

                    repository.deleteAllTransactions()
                    for (i in 0 until txArray.length()) {
                        val txObj = txArray.getJSONObject(i)
                        repository.insertTransaction(
                                Transaction(
                                        id = txObj.getInt("id"),
                                        type = txObj.getString("type"),
                                        amount = txObj.getDouble("amount"),
                                        timestamp = txObj.getLong("timestamp"),
                                        voiceNotePath =
                                                if (txObj.isNull("voiceNotePath") ||
                                                                txObj.getString("voiceNotePath")
                                                                        .isEmpty()
                                                ) null
                                                else txObj.getString("voiceNotePath"),
                                        voiceText =
                                                if (txObj.isNull("voiceText") ||
                                                                txObj.getString("voiceText")
                                                                        .isEmpty()
                                                ) null
                                                else txObj.getString("voiceText")
                                )
                        )
                    }
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }

    // ── CRUD events ──────────────────────────────────────────────────────────
    fun addCustomCurrency(name: String, symbol: String, flag: String = "💱") {
        viewModelScope.launch {
            addCustomCurrencyBody(name, symbol, this@SalaryViewModel, flag)
        }
    }

    fun deleteCurrency(currencyItem: CurrencyItem) {
        viewModelScope.launch {
            repository.deleteCurrency(currencyItem)
            _userNotice.tryEmit("🗑️ تم حذف العملة")
        }
    }

    fun addSalaryHistory(monthlySalary: Double, effectiveStartDate: Long, note: String = "") {
        viewModelScope.launch {
            addSalaryHistoryBody(monthlySalary, note, this@SalaryViewModel, effectiveStartDate)
        }
    }

    fun deleteSalaryHistory(id: Int) {
        viewModelScope.launch {
            repository.deleteSalaryHistoryById(id)
            _userNotice.tryEmit("🗑️ تم حذف سجل الراتب")
        }
    }

    override fun onCleared() {
        super.onCleared()
        ttsHelper.shutdown()
        recorderHelper.stopPlayback()
        speechRecognizerHelper?.destroy()
    }
}
