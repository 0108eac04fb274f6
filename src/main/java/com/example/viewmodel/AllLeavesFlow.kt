package com.example.viewmodel

import com.example.data.SalaryRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Switches to the latest repository instance and forwards that repository's flow of all leave records.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val Flow<SalaryRepository>.allLeaves
    get() = flatMapLatest { it.allLeaves }
