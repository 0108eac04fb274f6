package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// ====================================================================
// جداول قاعدة البيانات (Entities)
// ====================================================================

@Entity(tableName = "leave_records")
data class LeaveRecord(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val startDate: Long,
    val endDate: Long? = null,
    val reason: String = "إجازة",
    val createdAt: Long = System.currentTimeMillis()
)
