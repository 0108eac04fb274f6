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
public class TransactionDao_Impl(
  __db: RoomDatabase,
) : TransactionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTransaction: EntityInsertAdapter<Transaction>

  private val __deleteAdapterOfTransaction: EntityDeleteOrUpdateAdapter<Transaction>
  init {
    this.__db = __db
    this.__insertAdapterOfTransaction = object : EntityInsertAdapter<Transaction>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `transactions` (`id`,`type`,`amount`,`timestamp`,`voiceNotePath`,`voiceText`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.type)
        statement.bindDouble(3, entity.amount)
        statement.bindLong(4, entity.timestamp)
        val _tmpVoiceNotePath: String? = entity.voiceNotePath
        if (_tmpVoiceNotePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpVoiceNotePath)
        }
        val _tmpVoiceText: String? = entity.voiceText
        if (_tmpVoiceText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVoiceText)
        }
      }
    }
    this.__deleteAdapterOfTransaction = object : EntityDeleteOrUpdateAdapter<Transaction>() {
      protected override fun createQuery(): String = "DELETE FROM `transactions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  public override suspend fun insertTransaction(transaction: Transaction): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransaction.insert(_connection, transaction)
  }

  public override suspend fun deleteTransaction(transaction: Transaction): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTransaction.handle(_connection, transaction)
  }

  public override fun getAllTransactions(): Flow<List<Transaction>> {
    val _sql: String = "SELECT * FROM transactions ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfVoiceNotePath: Int = getColumnIndexOrThrow(_stmt, "voiceNotePath")
        val _columnIndexOfVoiceText: Int = getColumnIndexOrThrow(_stmt, "voiceText")
        val _result: MutableList<Transaction> = mutableListOf()
        while (_stmt.step()) {
          val _item: Transaction
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpVoiceNotePath: String?
          if (_stmt.isNull(_columnIndexOfVoiceNotePath)) {
            _tmpVoiceNotePath = null
          } else {
            _tmpVoiceNotePath = _stmt.getText(_columnIndexOfVoiceNotePath)
          }
          val _tmpVoiceText: String?
          if (_stmt.isNull(_columnIndexOfVoiceText)) {
            _tmpVoiceText = null
          } else {
            _tmpVoiceText = _stmt.getText(_columnIndexOfVoiceText)
          }
          _item = Transaction(_tmpId,_tmpType,_tmpAmount,_tmpTimestamp,_tmpVoiceNotePath,_tmpVoiceText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTransactionsDirect(): List<Transaction> {
    val _sql: String = "SELECT * FROM transactions ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfVoiceNotePath: Int = getColumnIndexOrThrow(_stmt, "voiceNotePath")
        val _columnIndexOfVoiceText: Int = getColumnIndexOrThrow(_stmt, "voiceText")
        val _result: MutableList<Transaction> = mutableListOf()
        while (_stmt.step()) {
          val _item: Transaction
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpVoiceNotePath: String?
          if (_stmt.isNull(_columnIndexOfVoiceNotePath)) {
            _tmpVoiceNotePath = null
          } else {
            _tmpVoiceNotePath = _stmt.getText(_columnIndexOfVoiceNotePath)
          }
          val _tmpVoiceText: String?
          if (_stmt.isNull(_columnIndexOfVoiceText)) {
            _tmpVoiceText = null
          } else {
            _tmpVoiceText = _stmt.getText(_columnIndexOfVoiceText)
          }
          _item = Transaction(_tmpId,_tmpType,_tmpAmount,_tmpTimestamp,_tmpVoiceNotePath,_tmpVoiceText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTransactionById(id: Int) {
    val _sql: String = "DELETE FROM transactions WHERE id = ?"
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

  public override suspend fun deleteAllTransactions() {
    val _sql: String = "DELETE FROM transactions"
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
