/*
 * Reads and writes leave_records through Room: getAllLeaves emits a fresh list, newest startDate
 * first, each time the table changes, while the suspend methods each run once. Inserting a record
 * whose id already exists replaces that row.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LeaveDao {
    @Query("SELECT * FROM leave_records ORDER BY startDate DESC")
    fun getAllLeaves(): Flow<List<LeaveRecord>>

    /**
     * One-shot read with no ORDER BY, so the row order is unspecified, unlike the Flow above.
     */
    @Query("SELECT * FROM leave_records")
    suspend fun getAllLeavesDirect(): List<LeaveRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLeave(leave: LeaveRecord)

    @Delete
    suspend fun deleteLeave(leave: LeaveRecord)

    @Query("DELETE FROM leave_records WHERE id = :id")
    suspend fun deleteLeaveById(id: Int)

    @Update
    suspend fun updateLeave(leave: LeaveRecord)

    @Query("DELETE FROM leave_records")
    suspend fun deleteAllLeaves()
}
