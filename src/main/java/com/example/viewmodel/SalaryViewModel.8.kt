package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.LeaveRecord
import com.example.data.SalarySettings
import java.util.Calendar
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    // Main Settings State
    val settings: StateFlow<SalarySettings> = repository.salarySettings.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        SalarySettings(
            salaryAmount = 0.0,
            startWorkDate = System.currentTimeMillis()
        )
    )
    // One-shot and active alerts / warnings
    private val _userNotice = MutableSharedFlow<String>(extraBufferCapacity = 4)

    // Work states
    fun toggleWorkPause(isPaused: Boolean) {
        viewModelScope.launch {
            val existing = repository.getSalarySettingsDirect()
            // With no stored settings, the defaults from SalarySettings() are paused or resumed
            // instead.
            val current = existing ?: SalarySettings()
            
            val now = System.currentTimeMillis()
            if (!isPaused) {
                // Resuming work: adjust startWorkDate to exclude paused duration
                var updatedStartWorkDate = current.startWorkDate
                // Moving the start forward by the paused span drops that span from worked time.
                // For example, start 1000, stop 5000, resume 8000 gives a new start of 4000. If
                // there is no stop time or the clock is not past it, the start stays as it is.
                if (current.stopWorkDate != null && now > current.stopWorkDate) {
                    val durationPaused = now - current.stopWorkDate
                    updatedStartWorkDate = current.startWorkDate + durationPaused
                }
                val updated = current.copy(
                    startWorkDate = updatedStartWorkDate,
                    stopWorkDate = null,
                    isPausedForLeave = false
                )
                repository.insertOrUpdateSalarySettings(updated)
                // tryEmit never suspends, so a notice sent while nothing collects, or while the
                // 4-slot buffer is full, is lost.
                _userNotice.tryEmit("▶️ تم استئناف احتساب العمل والأجر اليومي بنجاح")
                speakOutText("تم استئناف احتساب العمل بنجاح")
            } else {
                // Stopping / Pausing work
                val updated = current.copy(
                    stopWorkDate = now,
                    isPausedForLeave = true
                )
                // A second pause replaces stopWorkDate, so resuming later skips only the time
                // since the latest pause.
                repository.insertOrUpdateSalarySettings(updated)
                _userNotice.tryEmit("⏸️ تم إيقاف احتساب العمل والتراكم اليومي مؤقتاً (وضع الإجازة)")
                speakOutText("تم إيقاف احتساب العمل مؤقتاً")
            }
        }
    }

    // Leave History period actions
    fun addLeavePeriod(startDate: Long, endDate: Long?, reason: String = "إجازة") {
        viewModelScope.launch {
            // First, fetch current total leave count to enforce the rule
            val currentLeaves = leaves.first()
            if (currentLeaves.size >= 2 && endDate != null) {
                val leave = LeaveRecord(startDate = startDate, endDate = endDate, reason = reason)
                repository.addLeave(leave)
                _userNotice.tryEmit("✅ تمت إضافة فترة الإجازة وحساب رصيدها بنجاح")
                speakOutText("تمت إضافة فترة الإجازة بنجاح")
            } else {
                // Warning: exceeded two leave times
                val leave = LeaveRecord(startDate = startDate, endDate = endDate, reason = reason)
                repository.addLeave(leave)
                _userNotice.tryEmit("⚠️ تنبيه: لقد تجاوزت مرتين الحضور والانصراف خلال هذا الشهر. يرجى متابعة التزامك الإداري.")
                speakOutText("تنبيه. لقد تجاوزت مرتي إجازة في هذا الشهر")
            }
        }
    }

    fun endOngoingLeave(leaveId: Int, endDate: Long = System.currentTimeMillis()) {
        viewModelScope.launch {
            val currentLeaves = repository.getAllLeavesDirect()
            // An unknown id ends the coroutine with no update and no notice.
            val leave = currentLeaves.find { it.id == leaveId } ?: return@launch

            // Move the end time to the end of that day (23:59:59.999)
            val cal = Calendar.getInstance()
            cal.timeInMillis = endDate
            cal.set(Calendar.HOUR_OF_DAY, 23)
            cal.set(Calendar.MINUTE, 59)
            cal.set(Calendar.SECOND, 59)
            cal.set(Calendar.MILLISECOND, 999)
            val endOfDayMillis = cal.timeInMillis

            val updated = leave.copy(endDate = endOfDayMillis)
            repository.updateLeave(updated)
            _userNotice.tryEmit("▶️ تم إنهاء الإجازة واعتماد تاريخ العودة")
            speakOutText("تم إنهاء الإجازة واستئناف احتساب العمل")
        }
    }

    fun deleteLeavePeriod(leaveId: Int) {
        viewModelScope.launch {
            // The notice is sent even if no leave had this id.
            repository.deleteLeaveById(leaveId)
            _userNotice.tryEmit("🗑️ تم حذف فترة الإجازة")
        }
    }

    fun updateLeavePeriod(leave: LeaveRecord) {
        viewModelScope.launch {
            repository.updateLeave(leave)
            _userNotice.tryEmit("✏️ تم تحديث فترة الإجازة")
        }
    }

}
