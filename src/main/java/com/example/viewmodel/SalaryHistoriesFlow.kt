package com.example.viewmodel

import com.example.data.SalaryRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * 切换到最新的仓库实例，并转发该仓库的工资发放记录流。
 */
@OptIn(ExperimentalCoroutinesApi::class)
val Flow<SalaryRepository>.salaryHistories
    get() = flatMapLatest { it.salaryHistories }
