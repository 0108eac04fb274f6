package com.example.viewmodel

/**
 * Dashboard figures of the current period; SalaryMetrics() is the empty state shown before
 * anything is loaded.
 */
data class SalaryMetrics(
    val daysInMonth: Int = 30,
    val dailyRate: Double = 0.0,
    val elapsedDays: Int = 0,
    val absenceCount: Double = 0.0,
    val workedDays: Double = 0.0,
    val totalSpendings: Double = 0.0,
    val totalDraws: Double = 0.0,
    val totalDeposits: Double = 0.0,
    val earnedSalary: Double = 0.0,
    val netBalance: Double = 0.0,
    val openingBalance: Double = 0.0
)
