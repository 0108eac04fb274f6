package com.example.viewmodel

import com.example.data.SalaryRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * 切换到最新的仓库实例，并转发该仓库的全部请假记录流。
 */
@OptIn(ExperimentalCoroutinesApi::class)
val Flow<SalaryRepository>.allLeaves
    get() = flatMapLatest { it.allLeaves }
