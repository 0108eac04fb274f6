/*
 * Records a leave period covering whole days. The start moves to local midnight, an optional end
 * moves to the last millisecond of its day, and a blank reason gets a default label. The record is
 * inserted through the repository before a notice is emitted and a spoken confirmation is played.
 */
package com.example.viewmodel

import com.example.data.LeaveRecord
import java.util.Calendar

class LeavePeriodAdder(
    private val endDate: Long?,
    private val reason: String,
    private val viewModel: SalaryViewModel,
    private val startDate: Long
) {

    suspend fun run() {
        val calStart = Calendar.getInstance()
        calStart.timeInMillis = startDate
        calStart.set(Calendar.HOUR_OF_DAY, 0)
        calStart.set(Calendar.MINUTE, 0)
        calStart.set(Calendar.SECOND, 0)
        calStart.set(Calendar.MILLISECOND, 0)
        val cleanStart = calStart.timeInMillis

        // A null end date stays null in the stored record instead of being widened.
        val cleanEnd = if (endDate != null) {
            val calEnd = Calendar.getInstance()
            calEnd.timeInMillis = endDate
            calEnd.set(Calendar.HOUR_OF_DAY, 23)
            calEnd.set(Calendar.MINUTE, 59)
            calEnd.set(Calendar.SECOND, 59)
            calEnd.set(Calendar.MILLISECOND, 999)
            calEnd.timeInMillis
        } else {
            null
        }

        // Whitespace-only text counts as blank and is replaced by the default label.
        val leaveReason = if (reason.isBlank()) {
            "إجازة"
        } else {
            reason
        }

        val leaveRecord = LeaveRecord(
            startDate = cleanStart,
            endDate = cleanEnd,
            reason = leaveReason
        )

        viewModel.repository.insertLeave(leaveRecord)
        viewModel._userNotice.tryEmit("🏖️ تم حفظ فترة الإجازة بنجاح")
        viewModel.speakOutText("تم تسجيل الإجازة بنجاح")
    }
}
