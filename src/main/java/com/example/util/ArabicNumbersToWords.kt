/*
 * Spells an Int as Arabic words by recursion. Each call peels off the highest band (millions,
 * thousands, hundreds, then tens) and recurses on the quotient and remainder, joining the pieces
 * by concatenation.
 */
package com.example.util

/**
 * أداة لتحويل الأرقام إلى معاني عددية صحيحة مكتوبة باللغة العربية الفصحى
 */
object ArabicNumbersToWords {

    private val ones = arrayOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    )

    private val tens = arrayOf(
        "", "", "", "", "", "", "", "", "", ""
    )

    private val hundreds = arrayOf(
        "", "", "", "", "", "", "", "", "", ""
    )

    fun convert(number: Int): String {
        if (number == 0) return ""
        // A negative input converts its magnitude and adds a prefix to the result.
        if (number < 0) return "" + convert(-number)

        var words = ""

        if (number >= 1000000) {
            val millions = number / 1000000
            val remainder = number % 1000000
            
            val millionsStr = when {
                millions == 1 -> ""
                millions == 2 -> ""
                millions in 3..10 -> convert(millions) + " ملايين"
                else -> convert(millions) + ""
            }
            words += millionsStr

            if (remainder > 0) {
                words += "" + convert(remainder)
            }
            return words
        }

        if (number >= 1000) {
            val thousands = number / 1000
            val remainder = number % 1000

            val thousandsStr = when {
                thousands == 1 -> ""
                thousands == 2 -> ""
                // Counts from 3 to 10 take their word directly from ones instead of recursing.
                thousands in 3..10 -> ones[thousands] + ""
                else -> convert(thousands) + ""
            }
            words += thousandsStr

            if (remainder > 0) {
                words += "" + convert(remainder)
            }
            return words
        }

        // For 345, h = 3 and remainder = 45, so hundreds[3] is followed by convert(45).
        if (number >= 100) {
            val h = number / 100
            val remainder = number % 100

            words += hundreds[h]
            if (remainder > 0) {
                words += "" + convert(remainder)
            }
            return words
        }

        // For 45, t = 4 and r = 5, which gives ones[5] followed by tens[4], so the unit word comes
        // before the tens word.
        if (number >= 20) {
            val t = number / 10
            val r = number % 10

            words += if (r > 0) {
                ones[r] + "" + tens[t]
            } else {
                tens[t]
            }
            return words
        }

        // Values 1 through 19 index ones directly, which is why that table holds twenty entries.
        return ones[number]
    }
}
