/*
 * Forwards each salary settings value, possibly null, from the repository's flow to this collector
 * until that flow completes.
 */
package com.example.viewmodel

import com.example.data.SalaryRepository
import com.example.data.SalarySettings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend inline fun FlowCollector<SalarySettings?>.transformLatestSalarySettings(repo: SalaryRepository) {
    emitAll(repo.salarySettings)
}
