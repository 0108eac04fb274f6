/*
 * Declares Room queries and writes for the currencies table, observed as a Flow or read once.
 * Inserts replace rows with the same text id.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CurrencyDao {
    @Query("SELECT * FROM currencies")
    fun getAllCurrencies(): Flow<List<CurrencyItem>>

    @Query("SELECT * FROM currencies")
    suspend fun getAllCurrenciesDirect(): List<CurrencyItem>

    /**
     * REPLACE means inserting an existing id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCurrency(currency: CurrencyItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCurrencies(currencies: List<CurrencyItem>)

    @Delete
    suspend fun deleteCurrency(currency: CurrencyItem)

    @Query("SELECT COUNT(*) FROM currencies")
    suspend fun getCurrencyCount(): Int
}
