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
public class SalaryHistoryDao_Impl(
  __db: RoomDatabase,
) : SalaryHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSalaryHistory: EntityInsertAdapter<SalaryHistory>
  init {
    this.__db = __db
    this.__insertAdapterOfSalaryHistory = object : EntityInsertAdapter<SalaryHistory>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `salary_histories` (`id`,`monthlySalary`,`dailyRate`,`effectiveStartDate`,`note`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SalaryHistory) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindDouble(2, entity.monthlySalary)
        statement.bindDouble(3, entity.dailyRate)
        statement.bindLong(4, entity.effectiveStartDate)
        statement.bindText(5, entity.note)
      }
    }
  }

  public override suspend fun insertSalaryHistory(history: SalaryHistory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalaryHistory.insert(_connection, history)
  }

  public override fun getAllSalaryHistories(): Flow<List<SalaryHistory>> {
    val _sql: String = "SELECT * FROM salary_histories ORDER BY effectiveStartDate DESC"
    return createFlow(__db, false, arrayOf("salary_histories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMonthlySalary: Int = getColumnIndexOrThrow(_stmt, "monthlySalary")
        val _columnIndexOfDailyRate: Int = getColumnIndexOrThrow(_stmt, "dailyRate")
        val _columnIndexOfEffectiveStartDate: Int = getColumnIndexOrThrow(_stmt, "effectiveStartDate")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<SalaryHistory> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalaryHistory
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMonthlySalary: Double
          _tmpMonthlySalary = _stmt.getDouble(_columnIndexOfMonthlySalary)
          val _tmpDailyRate: Double
          _tmpDailyRate = _stmt.getDouble(_columnIndexOfDailyRate)
          val _tmpEffectiveStartDate: Long
          _tmpEffectiveStartDate = _stmt.getLong(_columnIndexOfEffectiveStartDate)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          _item = SalaryHistory(_tmpId,_tmpMonthlySalary,_tmpDailyRate,_tmpEffectiveStartDate,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSalaryHistoriesDirect(): List<SalaryHistory> {
    val _sql: String = "SELECT * FROM salary_histories ORDER BY effectiveStartDate DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMonthlySalary: Int = getColumnIndexOrThrow(_stmt, "monthlySalary")
        val _columnIndexOfDailyRate: Int = getColumnIndexOrThrow(_stmt, "dailyRate")
        val _columnIndexOfEffectiveStartDate: Int = getColumnIndexOrThrow(_stmt, "effectiveStartDate")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<SalaryHistory> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalaryHistory
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMonthlySalary: Double
          _tmpMonthlySalary = _stmt.getDouble(_columnIndexOfMonthlySalary)
          val _tmpDailyRate: Double
          _tmpDailyRate = _stmt.getDouble(_columnIndexOfDailyRate)
          val _tmpEffectiveStartDate: Long
          _tmpEffectiveStartDate = _stmt.getLong(_columnIndexOfEffectiveStartDate)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          _item = SalaryHistory(_tmpId,_tmpMonthlySalary,_tmpDailyRate,_tmpEffectiveStartDate,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSalaryHistoryById(id: Int) {
    val _sql: String = "DELETE FROM salary_histories WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllSalaryHistories() {
    val _sql: String = "DELETE FROM salary_histories"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
