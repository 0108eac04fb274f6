package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One account entry. type is DEPOSIT, SPENDING, DRAW, ABSENCE (amount in hours), SETTLEMENT or
 * OPENING_BALANCE; voiceText holds the spoken or typed note.
 */
@Entity(tableName = "transactions")
data class Transaction(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: String,
    val amount: Double,
    val timestamp: Long = System.currentTimeMillis(),
    val voiceNotePath: String? = null,
    val voiceText: String? = null
)
