package com.example.viewmodel

/**
 * 单个工人的结余条目：名字、币种、月薪、入职日期、净结余及状态文字。
 */
data class WorkerBalanceItem(
    val workerName: String,
    val currency: String,
    val monthlySalary: Double,
    val startWorkDate: Long,
    val netBalance: Double,
    val statusText: String
)
