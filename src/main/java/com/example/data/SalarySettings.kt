package com.example.data

import androidx.room.Entity

/**
 * The fixed id of 1 makes every instance built without an explicit id point at the same single
 * settings row. startWorkDate is read from the clock each time an instance is built without it, so
 * two default instances can differ. stopWorkDate stays null until an end is set.
 */
@Entity(tableName = "salary_settings")
/**
 * يمثل إعدادات الراتب والصرف والمظهر والأمان الخاصة بالمستخدم.
 */
data class SalarySettings(
    /** المفتاح الأساسي */
    @androidx.room.PrimaryKey
    val id: Int = 1,
    /** الراتب الشهري */
    val monthlySalary: Double = 150000.0,
    /** تاريخ بدء العمل */
    val startWorkDate: Long = System.currentTimeMillis(),
    /** تاريخ إنهاء العمل (إن وجد) */
    val stopWorkDate: Long? = null,
    /** العملة المستخدمة */
    val currency: String = "ريال يمني",
    /** مبلغ الصرف اليومي المعتاد */
    val standardSpendingAmount: Double = 2000.0,
    /** عدد أيام الغياب المسجلة مسبقاً */
    val priorAbsenceCount: Int = 0,
    /** مبلغ المصاريف المسجلة مسبقاً */
    val priorSpendingsAmount: Double = 0.0,
    /** مبلغ السحوبات المسجلة مسبقاً */
    val priorDrawsAmount: Double = 0.0,
    /** هل التذكير اليومي مفعل */
    val dailyReminderEnabled: Boolean = true,
    /** ساعة التذكير اليومي */
    val dailyReminderHour: Int = 5,
    /** دقيقة التذكير اليومي */
    val dailyReminderMinute: Int = 0,
    /** اسم الموظف */
    val employeeName: String = "",
    /** هل القراءة الصوتية مفعلة */
    val voiceEnabled: Boolean = true,
    /** الرصيد الافتتاحي */
    val openingBalance: Double = 0.0,
    /** هل نظام الحماية بكود مفعل */
    val securityEnabled: Boolean = false,
    /** كود الأمان */
    val securityPin: String = "",
    /** هل نظام الحماية بالبصمة مفعل */
    val biometricEnabled: Boolean = false,
    /** إضافة المصروف اليومي تلقائياً */
    val autoAddDailySpending: Boolean = false,
    /** هل يتم خصم المصاريف اليومية من الراتب */
    val isSpendingDeductedFromSalary: Boolean = true,
    /** هل العمل متوقف مؤقتاً */
    val isWorkPaused: Boolean = false,
    /** وضع مظهر التطبيق */
    val themeMode: String = "DARK",
    /** لغة التطبيق */
    val appLanguage: String = "ar"
)
