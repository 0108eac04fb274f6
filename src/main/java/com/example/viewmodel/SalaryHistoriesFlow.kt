package com.example.viewmodel

import com.example.data.SalaryRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Switches to the latest repository instance and forwards that repository's salary history flow.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val Flow<SalaryRepository>.salaryHistories
    get() = flatMapLatest { it.salaryHistories }
