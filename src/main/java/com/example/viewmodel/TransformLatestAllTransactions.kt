/*
 * Forwards every transaction list from the repository's flow to this collector, suspending while
 * that flow keeps emitting.
 */
package com.example.viewmodel

import com.example.data.SalaryRepository
import com.example.data.Transaction

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend inline fun FlowCollector<List<Transaction>>.transformLatestAllTransactions(repo: SalaryRepository) {
    emitAll(repo.allTransactions)
}
