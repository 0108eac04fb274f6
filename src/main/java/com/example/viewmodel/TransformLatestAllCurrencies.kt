/*
 * Forwards every currency list from the repository's flow to this collector, suspending while that
 * flow keeps emitting.
 */
package com.example.viewmodel

import com.example.data.CurrencyItem
import com.example.data.SalaryRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend inline fun FlowCollector<List<CurrencyItem>>.transformLatestAllCurrencies(repo: SalaryRepository) {
    emitAll(repo.allCurrencies)
}
