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
public class CurrencyDao_Impl(
  __db: RoomDatabase,
) : CurrencyDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCurrencyItem: EntityInsertAdapter<CurrencyItem>

  private val __deleteAdapterOfCurrencyItem: EntityDeleteOrUpdateAdapter<CurrencyItem>
  init {
    this.__db = __db
    this.__insertAdapterOfCurrencyItem = object : EntityInsertAdapter<CurrencyItem>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `currencies` (`id`,`name`,`symbol`,`flag`,`isCustom`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CurrencyItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.symbol)
        statement.bindText(4, entity.flag)
        val _tmp: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    this.__deleteAdapterOfCurrencyItem = object : EntityDeleteOrUpdateAdapter<CurrencyItem>() {
      protected override fun createQuery(): String = "DELETE FROM `currencies` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CurrencyItem) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override suspend fun insertCurrency(currency: CurrencyItem): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCurrencyItem.insert(_connection, currency)
  }

  public override suspend fun insertCurrencies(currencies: List<CurrencyItem>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCurrencyItem.insert(_connection, currencies)
  }

  public override suspend fun deleteCurrency(currency: CurrencyItem): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCurrencyItem.handle(_connection, currency)
  }

  public override fun getAllCurrencies(): Flow<List<CurrencyItem>> {
    val _sql: String = "SELECT * FROM currencies"
    return createFlow(__db, false, arrayOf("currencies")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfFlag: Int = getColumnIndexOrThrow(_stmt, "flag")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _result: MutableList<CurrencyItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: CurrencyItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpFlag: String
          _tmpFlag = _stmt.getText(_columnIndexOfFlag)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          _item = CurrencyItem(_tmpId,_tmpName,_tmpSymbol,_tmpFlag,_tmpIsCustom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllCurrenciesDirect(): List<CurrencyItem> {
    val _sql: String = "SELECT * FROM currencies"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfFlag: Int = getColumnIndexOrThrow(_stmt, "flag")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _result: MutableList<CurrencyItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: CurrencyItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpFlag: String
          _tmpFlag = _stmt.getText(_columnIndexOfFlag)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          _item = CurrencyItem(_tmpId,_tmpName,_tmpSymbol,_tmpFlag,_tmpIsCustom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCurrencyCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM currencies"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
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
