package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of the currencies table; flag and isCustom may be omitted.
 */
@Entity(tableName = "currencies")
data class CurrencyItem(
    @PrimaryKey val id: String,        // ID فريد (مثال: "USD")
    val name: String,      // الاسم الكامل (مثال: "دولار أمريكي")
    val symbol: String,    // كود العملة أو الرمز (مثال: "USD" أو "$")
    val flag: String = "", // رمز تعبيري أو كود Unicode للعلم (مثال: "🇺🇸" أو "🏳️")
    val isCustom: Boolean = false
)
