package com.example.data

/**
 * Plain data class, not a Room entity; flag and isCustom may be omitted.
 */
data class CurrencyItem(
    val id: String,        // ID فريد (مثال: "USD")
    val name: String,      // الاسم الكامل (مثال: "دولار أمريكي")
    val symbol: String,    // كود العملة أو الرمز (مثال: "USD" أو "$")
    val flag: String = "", // رمز تعبيري أو كود Unicode للعلم (مثال: "🇺🇸" أو "🏳️")
    val isCustom: Boolean = false
)
