package com.example.util

object AbsenceUtils {

    /**
     * معالج تحويل المدخلات المتنوعة سواء كانت كسور عشرية (0.25)، أو وقت (0:15)، أو أرقام صحيحة (1)
     * وإرجاع القيمة الرقمية العشرية الموحدة (مثلاً 0.25).
     */
    fun parseAbsenceHours(rawInput: String): Double {
        if (rawInput.isBlank()) return 0.0
        
        // 1. تنظيف المدخلات ومعالجة الأرقام العربية (Unicode Digits)
        var cleaned = rawInput.trim()
            .replace('٠', '0').replace('١', '1').replace('٢', '2').replace('٣', '3')
            .replace('٤', '4').replace('٥', '5').replace('٦', '6').replace('٧', '7')
            .replace('٨', '8').replace('٩', '9')
            .replace(',', '.')

        if (cleaned.contains(':')) {
            // حالة إدخال وقت (مثلاً 00:15، أو 1:30)
            val parts = cleaned.split(':')
            val h = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
            val m = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
            return (h + (m / 60.0)).coerceIn(0.0, 12.0)
        } else if (cleaned.contains('.')) {
            // حالة إدخال عشري مركب (مثلاً 1.15، أو 12.75، أو 0.25)
            val parts = cleaned.split('.')
            val h = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
            val fracStr = parts.getOrNull(1) ?: ""
            
            if (fracStr.isBlank()) return h.coerceIn(0.0, 12.0)
            
            val fracInt = fracStr.toIntOrNull() ?: return cleaned.toDoubleOrNull()?.coerceIn(0.0, 12.0) ?: 0.0
            
            // الجزء المكون من رقمين (1.15 مثلاً) يعامل كدقائق
            if (fracStr.length == 2 && fracInt in 1..59) {
                // هل هي 15 أو 30 أو 45 أم أرقام دقائق عامة (مثلاً 1.17)؟
                val minutesBased = when (fracInt) {
                    15 -> 0.25
                    30 -> 0.5
                    45 -> 0.75
                    25 -> 0.25 // 25 تعامل كربع ساعة
                    50 -> 0.5
                    else -> fracInt / 60.0 // يحسبها كدقائق دقيقة لو أدخلها 1.17
                }
                return (h + minutesBased).coerceIn(0.0, 12.0)
            } else if (fracStr.length == 1) {
                // مكون من رقم واحد، يحسب كعشر (مثلاً 1.5 = 1 ساعة و 5 أعشار ساعة)
                return cleaned.toDoubleOrNull()?.coerceIn(0.0, 12.0) ?: (h + (fracInt / 10.0)).coerceIn(0.0, 12.0)
            }
            return cleaned.toDoubleOrNull()?.coerceIn(0.0, 12.0) ?: h.coerceIn(0.0, 12.0)
        }

        // حالة إدخال عدد صحيح بسيط (مثلاً 1 أو 4) يحسب كساعات عشرية مباشرة
        return cleaned.toDoubleOrNull()?.coerceIn(0.0, 12.0) ?: 0.0
    }

    /**
     * دالة لصياغة الوصف النصي للوقت
     */
    fun formatAbsenceHoursDescription(hours: Double): String {
        if (hours >= 12.0 || hours <= 0.0) return "12 ساعة (يوم كامل)"
        val totalMinutes = Math.round(hours * 60.0).toInt()
        if (totalMinutes <= 0) return ""
        val h = totalMinutes / 60
        val m = totalMinutes % 60

        if (h == 0) {
            return when (m) {
                15 -> "ربع ساعة (15 دقيقة)"
                30 -> "نصف ساعة (30 دقيقة)"
                45 -> ""
                else -> "$m"
            }
        } else {
            val hText = when {
                h == 1 -> ""
                h == 2 -> ""
                h in 3..10 -> "$h"
                else -> "$h"
            }
            val mText = when (m) {
                0 -> ""
                15 -> ""
                30 -> ""
                45 -> "و45 دقيقة"
                else -> "$m"
            }
            return if (mText.isNotBlank()) "$hText $mText" else hText
        }
    }

    /**
     * صياغة الوقت الرقمي المختصر ليناسب خانات الإدخال (مثلاً 1.25)
     */
    fun formatAbsenceHoursForInput(hours: Double): String {
        if (hours <= 0.0 || hours >= 12.0) return "12"
        val totalMins = Math.round(hours * 60.0).toInt()
        val h = totalMins / 60
        val m = totalMins % 60

        if (m == 0) return h.toString()
        val mFormatted = if (m < 10) "0$m" else m.toString()
        // 25 and 50 after a dot read back as quarter and half hours, so those minutes take the clock form
        return if (m == 25 || m == 50) "$h:$mFormatted" else "$h.$mFormatted"
    }
}
