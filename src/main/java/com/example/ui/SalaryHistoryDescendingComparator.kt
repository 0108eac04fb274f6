/*
 * Sorts salary history entries newest first, by effective start date in descending order.
 */
package com.example.ui

import com.example.data.SalaryHistory

class SalaryHistoryDescendingComparator : Comparator<SalaryHistory> {
    override fun compare(a: SalaryHistory, b: SalaryHistory): Int = kotlin.comparisons.compareValues(b.effectiveStartDate, a.effectiveStartDate)
}
