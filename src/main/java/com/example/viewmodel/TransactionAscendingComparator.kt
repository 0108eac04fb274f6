/*
 * Orders transactions oldest first by timestamp, for sorting lists ascending with Java's
 * Comparator interface.
 */
package com.example.viewmodel

import com.example.data.Transaction

import java.util.Comparator

import kotlin.comparisons.compareValues

class TransactionAscendingComparator : Comparator<Transaction> {
    override fun compare(a: Transaction, b: Transaction): Int =
        compareValues(a.timestamp, b.timestamp)
}
