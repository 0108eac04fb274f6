package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Insert replaces any row with the same id, while id 0 gets a newly generated key. Both reads list
 * the latest effectiveStartDate first, and the Flow re-emits whenever the table changes.
 */
@Dao
/**
 * واجهة الوصول إلى بيانات سجل الراتب.
 */
interface SalaryHistoryDao {
    /** إدراج أو استبدال */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSalaryHistory(history: SalaryHistory)

    /** الحصول على كافة سجلات الراتب */
    @Query("SELECT * FROM salary_histories ORDER BY effectiveStartDate DESC")
    fun getAllSalaryHistories(): Flow<List<SalaryHistory>>

    /** الحصول على كافة سجلات الراتب مباشرة */
    @Query("SELECT * FROM salary_histories ORDER BY effectiveStartDate DESC")
    suspend fun getAllSalaryHistoriesDirect(): List<SalaryHistory>

    /** حذف سجل الراتب حسب المعرف */
    @Query("DELETE FROM salary_histories WHERE id = :id")
    suspend fun deleteSalaryHistoryById(id: Int)

    /** حذف كافة سجلات الراتب */
    @Query("DELETE FROM salary_histories")
    suspend fun deleteAllSalaryHistories()
}
