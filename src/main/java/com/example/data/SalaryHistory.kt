package com.example.data

import androidx.room.Entity

/**
 * dailyRate defaults to monthlySalary / 30, e.g. 150000 gives 5000. copy() keeps the old rate
 * unless dailyRate is passed.
 */
@Entity(tableName = "salary_histories")
/**
 * يمثل سجل الراتب.
 * يتم استخدامه داخل `salary_histories`.
 */
data class SalaryHistory(
    /** المفتاح الأساسي */
    @androidx.room.PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    /** الراتب الشهري */
    val monthlySalary: Double,
    /** المعدل اليومي */
    val dailyRate: Double = monthlySalary / 30.0,
    /** تاريخ بدء النفاذ */
    val effectiveStartDate: Long,
    /** ملاحظة توضيحية */
    val note: String = ""
)
