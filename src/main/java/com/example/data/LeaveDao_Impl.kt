package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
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
public class LeaveDao_Impl(
  __db: RoomDatabase,
) : LeaveDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLeaveRecord: EntityInsertAdapter<LeaveRecord>

  private val __deleteAdapterOfLeaveRecord: EntityDeleteOrUpdateAdapter<LeaveRecord>

  private val __updateAdapterOfLeaveRecord: EntityDeleteOrUpdateAdapter<LeaveRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfLeaveRecord = object : EntityInsertAdapter<LeaveRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `leave_records` (`id`,`startDate`,`endDate`,`reason`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LeaveRecord) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.startDate)
        val _tmpEndDate: Long? = entity.endDate
        if (_tmpEndDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndDate)
        }
        statement.bindText(4, entity.reason)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__deleteAdapterOfLeaveRecord = object : EntityDeleteOrUpdateAdapter<LeaveRecord>() {
      protected override fun createQuery(): String = "DELETE FROM `leave_records` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LeaveRecord) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__updateAdapterOfLeaveRecord = object : EntityDeleteOrUpdateAdapter<LeaveRecord>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `leave_records` SET `id` = ?,`startDate` = ?,`endDate` = ?,`reason` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LeaveRecord) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.startDate)
        val _tmpEndDate: Long? = entity.endDate
        if (_tmpEndDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndDate)
        }
        statement.bindText(4, entity.reason)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.id.toLong())
      }
    }
  }

  public override suspend fun insertLeave(leave: LeaveRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLeaveRecord.insert(_connection, leave)
  }

  public override suspend fun deleteLeave(leave: LeaveRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfLeaveRecord.handle(_connection, leave)
  }

  public override suspend fun updateLeave(leave: LeaveRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLeaveRecord.handle(_connection, leave)
  }

  public override fun getAllLeaves(): Flow<List<LeaveRecord>> {
    val _sql: String = "SELECT * FROM leave_records ORDER BY startDate DESC"
    return createFlow(__db, false, arrayOf("leave_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<LeaveRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: LeaveRecord
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpEndDate: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = LeaveRecord(_tmpId,_tmpStartDate,_tmpEndDate,_tmpReason,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllLeavesDirect(): List<LeaveRecord> {
    val _sql: String = "SELECT * FROM leave_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<LeaveRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: LeaveRecord
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpEndDate: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = LeaveRecord(_tmpId,_tmpStartDate,_tmpEndDate,_tmpReason,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLeaveById(id: Int) {
    val _sql: String = "DELETE FROM leave_records WHERE id = ?"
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

  public override suspend fun deleteAllLeaves() {
    val _sql: String = "DELETE FROM leave_records"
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
