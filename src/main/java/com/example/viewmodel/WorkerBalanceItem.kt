package com.example.viewmodel

/**
 * One worker's balance entry: name, currency, monthly salary, work start date, net balance and status text.
 */
data class WorkerBalanceItem(
    val workerName: String,
    val currency: String,
    val monthlySalary: Double,
    val startWorkDate: Long,
    val netBalance: Double,
    val statusText: String
)
