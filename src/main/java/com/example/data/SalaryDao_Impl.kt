package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"],
)
public class SalaryDao_Impl(
  __db: RoomDatabase,
) : SalaryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSalarySettings: EntityInsertAdapter<SalarySettings>
  init {
    this.__db = __db
    this.__insertAdapterOfSalarySettings = object : EntityInsertAdapter<SalarySettings>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `salary_settings` (`id`,`monthlySalary`,`startWorkDate`,`stopWorkDate`,`currency`,`standardSpendingAmount`,`priorAbsenceCount`,`priorSpendingsAmount`,`priorDrawsAmount`,`dailyReminderEnabled`,`dailyReminderHour`,`dailyReminderMinute`,`employeeName`,`voiceEnabled`,`openingBalance`,`securityEnabled`,`securityPin`,`biometricEnabled`,`autoAddDailySpending`,`isSpendingDeductedFromSalary`,`isWorkPaused`,`themeMode`,`appLanguage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SalarySettings) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindDouble(2, entity.monthlySalary)
        statement.bindLong(3, entity.startWorkDate)
        val _tmpStopWorkDate: Long? = entity.stopWorkDate
        if (_tmpStopWorkDate == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpStopWorkDate)
        }
        statement.bindText(5, entity.currency)
        statement.bindDouble(6, entity.standardSpendingAmount)
        statement.bindLong(7, entity.priorAbsenceCount.toLong())
        statement.bindDouble(8, entity.priorSpendingsAmount)
        statement.bindDouble(9, entity.priorDrawsAmount)
        val _tmp: Int = if (entity.dailyReminderEnabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.dailyReminderHour.toLong())
        statement.bindLong(12, entity.dailyReminderMinute.toLong())
        statement.bindText(13, entity.employeeName)
        val _tmp_1: Int = if (entity.voiceEnabled) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindDouble(15, entity.openingBalance)
        val _tmp_2: Int = if (entity.securityEnabled) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        statement.bindText(17, entity.securityPin)
        val _tmp_3: Int = if (entity.biometricEnabled) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.autoAddDailySpending) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isSpendingDeductedFromSalary) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.isWorkPaused) 1 else 0
        statement.bindLong(21, _tmp_6.toLong())
        statement.bindText(22, entity.themeMode)
        statement.bindText(23, entity.appLanguage)
      }
    }
  }

  public override suspend fun insertOrUpdateSalarySettings(settings: SalarySettings): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalarySettings.insert(_connection, settings)
  }

  public override fun getSalarySettings(): Flow<SalarySettings?> {
    val _sql: String = "SELECT * FROM salary_settings WHERE id = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("salary_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMonthlySalary: Int = getColumnIndexOrThrow(_stmt, "monthlySalary")
        val _columnIndexOfStartWorkDate: Int = getColumnIndexOrThrow(_stmt, "startWorkDate")
        val _columnIndexOfStopWorkDate: Int = getColumnIndexOrThrow(_stmt, "stopWorkDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfStandardSpendingAmount: Int = getColumnIndexOrThrow(_stmt, "standardSpendingAmount")
        val _columnIndexOfPriorAbsenceCount: Int = getColumnIndexOrThrow(_stmt, "priorAbsenceCount")
        val _columnIndexOfPriorSpendingsAmount: Int = getColumnIndexOrThrow(_stmt, "priorSpendingsAmount")
        val _columnIndexOfPriorDrawsAmount: Int = getColumnIndexOrThrow(_stmt, "priorDrawsAmount")
        val _columnIndexOfDailyReminderEnabled: Int = getColumnIndexOrThrow(_stmt, "dailyReminderEnabled")
        val _columnIndexOfDailyReminderHour: Int = getColumnIndexOrThrow(_stmt, "dailyReminderHour")
        val _columnIndexOfDailyReminderMinute: Int = getColumnIndexOrThrow(_stmt, "dailyReminderMinute")
        val _columnIndexOfEmployeeName: Int = getColumnIndexOrThrow(_stmt, "employeeName")
        val _columnIndexOfVoiceEnabled: Int = getColumnIndexOrThrow(_stmt, "voiceEnabled")
        val _columnIndexOfOpeningBalance: Int = getColumnIndexOrThrow(_stmt, "openingBalance")
        val _columnIndexOfSecurityEnabled: Int = getColumnIndexOrThrow(_stmt, "securityEnabled")
        val _columnIndexOfSecurityPin: Int = getColumnIndexOrThrow(_stmt, "securityPin")
        val _columnIndexOfBiometricEnabled: Int = getColumnIndexOrThrow(_stmt, "biometricEnabled")
        val _columnIndexOfAutoAddDailySpending: Int = getColumnIndexOrThrow(_stmt, "autoAddDailySpending")
        val _columnIndexOfIsSpendingDeductedFromSalary: Int = getColumnIndexOrThrow(_stmt, "isSpendingDeductedFromSalary")
        val _columnIndexOfIsWorkPaused: Int = getColumnIndexOrThrow(_stmt, "isWorkPaused")
        val _columnIndexOfThemeMode: Int = getColumnIndexOrThrow(_stmt, "themeMode")
        val _columnIndexOfAppLanguage: Int = getColumnIndexOrThrow(_stmt, "appLanguage")
        val _result: SalarySettings?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMonthlySalary: Double
          _tmpMonthlySalary = _stmt.getDouble(_columnIndexOfMonthlySalary)
          val _tmpStartWorkDate: Long
          _tmpStartWorkDate = _stmt.getLong(_columnIndexOfStartWorkDate)
          val _tmpStopWorkDate: Long?
          if (_stmt.isNull(_columnIndexOfStopWorkDate)) {
            _tmpStopWorkDate = null
          } else {
            _tmpStopWorkDate = _stmt.getLong(_columnIndexOfStopWorkDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpStandardSpendingAmount: Double
          _tmpStandardSpendingAmount = _stmt.getDouble(_columnIndexOfStandardSpendingAmount)
          val _tmpPriorAbsenceCount: Int
          _tmpPriorAbsenceCount = _stmt.getLong(_columnIndexOfPriorAbsenceCount).toInt()
          val _tmpPriorSpendingsAmount: Double
          _tmpPriorSpendingsAmount = _stmt.getDouble(_columnIndexOfPriorSpendingsAmount)
          val _tmpPriorDrawsAmount: Double
          _tmpPriorDrawsAmount = _stmt.getDouble(_columnIndexOfPriorDrawsAmount)
          val _tmpDailyReminderEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDailyReminderEnabled).toInt()
          _tmpDailyReminderEnabled = _tmp != 0
          val _tmpDailyReminderHour: Int
          _tmpDailyReminderHour = _stmt.getLong(_columnIndexOfDailyReminderHour).toInt()
          val _tmpDailyReminderMinute: Int
          _tmpDailyReminderMinute = _stmt.getLong(_columnIndexOfDailyReminderMinute).toInt()
          val _tmpEmployeeName: String
          _tmpEmployeeName = _stmt.getText(_columnIndexOfEmployeeName)
          val _tmpVoiceEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfVoiceEnabled).toInt()
          _tmpVoiceEnabled = _tmp_1 != 0
          val _tmpOpeningBalance: Double
          _tmpOpeningBalance = _stmt.getDouble(_columnIndexOfOpeningBalance)
          val _tmpSecurityEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSecurityEnabled).toInt()
          _tmpSecurityEnabled = _tmp_2 != 0
          val _tmpSecurityPin: String
          _tmpSecurityPin = _stmt.getText(_columnIndexOfSecurityPin)
          val _tmpBiometricEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfBiometricEnabled).toInt()
          _tmpBiometricEnabled = _tmp_3 != 0
          val _tmpAutoAddDailySpending: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAutoAddDailySpending).toInt()
          _tmpAutoAddDailySpending = _tmp_4 != 0
          val _tmpIsSpendingDeductedFromSalary: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsSpendingDeductedFromSalary).toInt()
          _tmpIsSpendingDeductedFromSalary = _tmp_5 != 0
          val _tmpIsWorkPaused: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsWorkPaused).toInt()
          _tmpIsWorkPaused = _tmp_6 != 0
          val _tmpThemeMode: String
          _tmpThemeMode = _stmt.getText(_columnIndexOfThemeMode)
          val _tmpAppLanguage: String
          _tmpAppLanguage = _stmt.getText(_columnIndexOfAppLanguage)
          _result = SalarySettings(_tmpId,_tmpMonthlySalary,_tmpStartWorkDate,_tmpStopWorkDate,_tmpCurrency,_tmpStandardSpendingAmount,_tmpPriorAbsenceCount,_tmpPriorSpendingsAmount,_tmpPriorDrawsAmount,_tmpDailyReminderEnabled,_tmpDailyReminderHour,_tmpDailyReminderMinute,_tmpEmployeeName,_tmpVoiceEnabled,_tmpOpeningBalance,_tmpSecurityEnabled,_tmpSecurityPin,_tmpBiometricEnabled,_tmpAutoAddDailySpending,_tmpIsSpendingDeductedFromSalary,_tmpIsWorkPaused,_tmpThemeMode,_tmpAppLanguage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSalarySettingsDirect(): SalarySettings? {
    val _sql: String = "SELECT * FROM salary_settings WHERE id = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMonthlySalary: Int = getColumnIndexOrThrow(_stmt, "monthlySalary")
        val _columnIndexOfStartWorkDate: Int = getColumnIndexOrThrow(_stmt, "startWorkDate")
        val _columnIndexOfStopWorkDate: Int = getColumnIndexOrThrow(_stmt, "stopWorkDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfStandardSpendingAmount: Int = getColumnIndexOrThrow(_stmt, "standardSpendingAmount")
        val _columnIndexOfPriorAbsenceCount: Int = getColumnIndexOrThrow(_stmt, "priorAbsenceCount")
        val _columnIndexOfPriorSpendingsAmount: Int = getColumnIndexOrThrow(_stmt, "priorSpendingsAmount")
        val _columnIndexOfPriorDrawsAmount: Int = getColumnIndexOrThrow(_stmt, "priorDrawsAmount")
        val _columnIndexOfDailyReminderEnabled: Int = getColumnIndexOrThrow(_stmt, "dailyReminderEnabled")
        val _columnIndexOfDailyReminderHour: Int = getColumnIndexOrThrow(_stmt, "dailyReminderHour")
        val _columnIndexOfDailyReminderMinute: Int = getColumnIndexOrThrow(_stmt, "dailyReminderMinute")
        val _columnIndexOfEmployeeName: Int = getColumnIndexOrThrow(_stmt, "employeeName")
        val _columnIndexOfVoiceEnabled: Int = getColumnIndexOrThrow(_stmt, "voiceEnabled")
        val _columnIndexOfOpeningBalance: Int = getColumnIndexOrThrow(_stmt, "openingBalance")
        val _columnIndexOfSecurityEnabled: Int = getColumnIndexOrThrow(_stmt, "securityEnabled")
        val _columnIndexOfSecurityPin: Int = getColumnIndexOrThrow(_stmt, "securityPin")
        val _columnIndexOfBiometricEnabled: Int = getColumnIndexOrThrow(_stmt, "biometricEnabled")
        val _columnIndexOfAutoAddDailySpending: Int = getColumnIndexOrThrow(_stmt, "autoAddDailySpending")
        val _columnIndexOfIsSpendingDeductedFromSalary: Int = getColumnIndexOrThrow(_stmt, "isSpendingDeductedFromSalary")
        val _columnIndexOfIsWorkPaused: Int = getColumnIndexOrThrow(_stmt, "isWorkPaused")
        val _columnIndexOfThemeMode: Int = getColumnIndexOrThrow(_stmt, "themeMode")
        val _columnIndexOfAppLanguage: Int = getColumnIndexOrThrow(_stmt, "appLanguage")
        val _result: SalarySettings?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMonthlySalary: Double
          _tmpMonthlySalary = _stmt.getDouble(_columnIndexOfMonthlySalary)
          val _tmpStartWorkDate: Long
          _tmpStartWorkDate = _stmt.getLong(_columnIndexOfStartWorkDate)
          val _tmpStopWorkDate: Long?
          if (_stmt.isNull(_columnIndexOfStopWorkDate)) {
            _tmpStopWorkDate = null
          } else {
            _tmpStopWorkDate = _stmt.getLong(_columnIndexOfStopWorkDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpStandardSpendingAmount: Double
          _tmpStandardSpendingAmount = _stmt.getDouble(_columnIndexOfStandardSpendingAmount)
          val _tmpPriorAbsenceCount: Int
          _tmpPriorAbsenceCount = _stmt.getLong(_columnIndexOfPriorAbsenceCount).toInt()
          val _tmpPriorSpendingsAmount: Double
          _tmpPriorSpendingsAmount = _stmt.getDouble(_columnIndexOfPriorSpendingsAmount)
          val _tmpPriorDrawsAmount: Double
          _tmpPriorDrawsAmount = _stmt.getDouble(_columnIndexOfPriorDrawsAmount)
          val _tmpDailyReminderEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDailyReminderEnabled).toInt()
          _tmpDailyReminderEnabled = _tmp != 0
          val _tmpDailyReminderHour: Int
          _tmpDailyReminderHour = _stmt.getLong(_columnIndexOfDailyReminderHour).toInt()
          val _tmpDailyReminderMinute: Int
          _tmpDailyReminderMinute = _stmt.getLong(_columnIndexOfDailyReminderMinute).toInt()
          val _tmpEmployeeName: String
          _tmpEmployeeName = _stmt.getText(_columnIndexOfEmployeeName)
          val _tmpVoiceEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfVoiceEnabled).toInt()
          _tmpVoiceEnabled = _tmp_1 != 0
          val _tmpOpeningBalance: Double
          _tmpOpeningBalance = _stmt.getDouble(_columnIndexOfOpeningBalance)
          val _tmpSecurityEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSecurityEnabled).toInt()
          _tmpSecurityEnabled = _tmp_2 != 0
          val _tmpSecurityPin: String
          _tmpSecurityPin = _stmt.getText(_columnIndexOfSecurityPin)
          val _tmpBiometricEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfBiometricEnabled).toInt()
          _tmpBiometricEnabled = _tmp_3 != 0
          val _tmpAutoAddDailySpending: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAutoAddDailySpending).toInt()
          _tmpAutoAddDailySpending = _tmp_4 != 0
          val _tmpIsSpendingDeductedFromSalary: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsSpendingDeductedFromSalary).toInt()
          _tmpIsSpendingDeductedFromSalary = _tmp_5 != 0
          val _tmpIsWorkPaused: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsWorkPaused).toInt()
          _tmpIsWorkPaused = _tmp_6 != 0
          val _tmpThemeMode: String
          _tmpThemeMode = _stmt.getText(_columnIndexOfThemeMode)
          val _tmpAppLanguage: String
          _tmpAppLanguage = _stmt.getText(_columnIndexOfAppLanguage)
          _result = SalarySettings(_tmpId,_tmpMonthlySalary,_tmpStartWorkDate,_tmpStopWorkDate,_tmpCurrency,_tmpStandardSpendingAmount,_tmpPriorAbsenceCount,_tmpPriorSpendingsAmount,_tmpPriorDrawsAmount,_tmpDailyReminderEnabled,_tmpDailyReminderHour,_tmpDailyReminderMinute,_tmpEmployeeName,_tmpVoiceEnabled,_tmpOpeningBalance,_tmpSecurityEnabled,_tmpSecurityPin,_tmpBiometricEnabled,_tmpAutoAddDailySpending,_tmpIsSpendingDeductedFromSalary,_tmpIsWorkPaused,_tmpThemeMode,_tmpAppLanguage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
