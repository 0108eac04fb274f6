package com.example.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SalarySettings
import com.example.data.Transaction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SalaryViewModel(application: Application) : AndroidViewModel(application) {
    private val sharedPrefs: SharedPreferences
    private val settings: StateFlow<SalarySettings?>
    private val _userNotice: MutableSharedFlow<String>
    private val metrics: StateFlow<SalaryMetrics>

    fun updateTransaction(tx: Transaction) {
        viewModelScope.launch {
            // Read the stored copy before the insert so its previous values are still available
            // for the opening-balance adjustment afterwards.
            val oldTxList = repository.getAllTransactionsDirect()
            val oldTx = oldTxList.find { it.id == tx.id }

            repository.insertTransaction(tx)

            val currentSettings = repository.getSalarySettingsDirect()
            // A new transaction (no stored match by id) or missing settings skips the adjustment
            // entirely.
            if (currentSettings != null && oldTx != null) {
                val adjustedSettings = adjustOpeningBalanceForOldTx(currentSettings, oldTx, tx)
                // Settings are written only when the adjustment actually changed them.
                if (adjustedSettings != currentSettings) {
                    repository.insertOrUpdateSalarySettings(adjustedSettings)
                }
            }
            _userNotice.tryEmit("✏️ تم تحديث العملية بنجاح")
            speakOutText("تم تحديث العملية بنجاح")
        }
    }

    fun resetAllData() {
        viewModelScope.launch {
            // Falls back to "default" so the key matches the one used when no user is active.
            val user = activeUser.value ?: "default"

            // Clear persistent deleted daily spendings tracked via SharedPreferences
            val prefsKey = "deleted_spending_dates_$user"
            // apply() writes asynchronously. The in-memory preferences are updated immediately.
            sharedPrefs.edit().remove(prefsKey).apply()

            repository.deleteAllTransactions()
            // A fresh SalarySettings() replaces the stored settings with their defaults.
            repository.insertOrUpdateSalarySettings(SalarySettings())
            speakOutText("تم تصفير جميع البيانات والبدء من جديد")
        }
    }

    fun getReportText(): String {
        val m = metrics.value
        val s = settings.value ?: SalarySettings()
        val cur = s.currency
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale("ar"))
        val startDateStr = sdf.format(Date(s.startWorkDate))
        val actualWorkedDays = m.workedDays
        // Zero worked days yields 0.0 instead of dividing by zero. For example, 300 spent over 6
        // days gives 50 per day.
        val avgSpendingPerDay = if (actualWorkedDays > 0) m.totalSpendings / actualWorkedDays else 0.0
        val avgDrawsPerDay = if (actualWorkedDays > 0) m.totalDraws / actualWorkedDays else 0.0
        val dailySalaryRate  = m.dailyRate
        // A net balance within ±0.001 counts as settled. A negative balance is truncated toward
        // zero and then shown unsigned, so -12.7 appears as 12. The opening-balance line appears
        // only when it is non-zero.
        return """
            📊 *تقرير الحساب المالي للموظف: ${s.employeeName.ifBlank { "سالم الأحمدي" }}* 📊
            
            📅 تاريخ بدء العمل: $startDateStr
            💵 الراتب الشهري الأساسي: ${s.monthlySalary.toInt()} $cur
            💰 الراتب المستحق حتى اليوم: ${m.earnedSalary.toInt()} $cur${if(s.openingBalance != 0.0) "\n            💰 رصيد افتتاحي (حساب سابق): ${s.openingBalance.toInt()} $cur" else ""}
            
            📅 إجمالي أيام المنقضية: ${m.elapsedDays} أيام
            ❌ غيابات غير مدفوعة: ${m.absenceCount} أيام
            🛠️ أيام الشغل الفعلية: $actualWorkedDays أيام
            
            ------------------------
            💸 *التفاصيل لأيام الشغل كامل:*
            🍔 إجمالي المصروفات اليومية: ${m.totalSpendings.toInt()} $cur
            💸 إجمالي السحبيات (سلفيات): ${m.totalDraws.toInt()} $cur
            
            ------------------------
            📅 *التفاصيل لليوم الواحد:*
            💵 مستحق الراتب لليوم الواحد: ${dailySalaryRate.toInt()} $cur
            🍔 متوسط الصرفيات لليوم الواحد: ${avgSpendingPerDay.toInt()} $cur
            💸 متوسط السحبيات لليوم الواحد: ${avgDrawsPerDay.toInt()} $cur
            
            ========================
            ${
                if (m.netBalance > 0.001) {
                    "💵 *المبلغ المتبقي الصافي له: ${m.netBalance.toInt()} $cur*"
                } else if (m.netBalance < -0.001) {
                    "⚠️ *المبلغ المطلوب سداده عليه (سلف ومسحوبات فائضة): ${abs(m.netBalance.toInt())} $cur*"
                } else {
                    "⚖️ *الحساب مصفر ومتطابق تماماً (0 $cur)*"
                }
            }
            ========================
            
            تم التصدير بواسطة تطبيق حساب العامل الذكي 📱
        """.trimIndent()
    }

    // ── Isolated background sync for Workmanager ──────────────────────────────
    suspend fun syncAutoDailySpendingsForWorker(
        workerName: String,
        uDb: com.example.data.AppDatabase,
        settings: SalarySettings
    ) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Runs on the IO dispatcher so the database work stays off the caller's thread.
        syncAutoDailySpendingsForWorker2(settings, this@SalaryViewModel, uDb, workerName)
    }

}
