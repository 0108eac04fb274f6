/*
 * Work records screen covering the work pause state, leave periods, salary history and account
 * settlement. Each part is read from a view model flow and changed only through view model calls.
 * Leave edits go through LeaveDialog, which returns parsed dates to a callback that adds or
 * updates depending on the record's id. Salary entries and the settlement date are typed as text
 * and parsed with parseYmd, and their buttons stay disabled until the text parses; settlement also
 * needs a confirmation.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.LeaveRecord
import com.example.util.LeaveUtils
import com.example.viewmodel.SalaryViewModel

/**
 * Card with the record text and a row of action buttons under it.
 */
@Composable
private fun RecordCard(text: String, actions: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text(text)
            Row(verticalAlignment = Alignment.CenterVertically) { actions() }
        }
    }
}

@Composable
fun WorkRecordsScreen(viewModel: SalaryViewModel) {
    val settings by viewModel.settings.collectAsState()
    val leaves by viewModel.leavesState.collectAsState()
    val histories by viewModel.salaryHistoriesState.collectAsState()
    // The currency text is empty until settings arrive, so salary rows can still render.
    val currency = settings?.currency ?: ""
    // null: closed; a record with id 0: a new leave; else the leave being edited.
    var leaveDialog by remember { mutableStateOf<LeaveRecord?>(null) }
    var salaryText by remember { mutableStateOf("") }
    // The salary and settlement dates default to today's text, computed once when the state is
    // first remembered and not moved forward after that.
    var salaryDate by remember { mutableStateOf(formatYmd(System.currentTimeMillis())) }
    var salaryNote by remember { mutableStateOf("") }
    var settleDate by remember { mutableStateOf(formatYmd(System.currentTimeMillis())) }
    var confirmSettle by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        SectionTitle("حالة العمل")
        // Work is treated as running while settings are still null.
        val paused = settings?.isWorkPaused == true
        Text(if (paused) "⏸️ العمل متوقف مؤقتاً${settings?.stopWorkDate?.let { " منذ ${formatYmd(it)}" } ?: ""}" else "▶️ العمل جارٍ")
        // Sends the opposite of the state shown.
        Button(onClick = { viewModel.toggleWorkPause(!paused) }) { Text(if (paused) "استئناف العمل" else "إيقاف العمل مؤقتاً") }

        SectionTitle("الإجازات 🏖️")
        if (leaves.isEmpty()) Text("لا توجد إجازات مسجلة")
        // An ongoing leave with no end date gets an end button. Its day count runs to today
        // inclusive, so a leave started two days ago shows 3 days.
        leaves.forEach { leave ->
            val end = leave.endDate?.let { LeaveUtils.formatLeaveDate(it) } ?: "مستمرة"
            RecordCard("${leave.reason}: ${LeaveUtils.formatLeaveDate(leave.startDate)} - $end (${LeaveUtils.calculateLeaveDays(leave)} يوم)") {
                if (leave.endDate == null) TextButton(onClick = { viewModel.endOngoingLeave(leave.id) }) { Text("إنهاء الإجازة") }
                TextButton(onClick = { leaveDialog = leave }) { Text("تعديل") }
                TextButton(onClick = { viewModel.deleteLeavePeriod(leave.id) }) { Text("حذف") }
            }
        }
        // New leave starting now, opened in the dialog as a new record.
        OutlinedButton(onClick = { leaveDialog = LeaveRecord(startDate = System.currentTimeMillis()) }) { Text("إضافة إجازة") }

        SectionTitle("سجل الراتب 💰")
        // sortedWith copies the list for display and leaves the collected state unchanged.
        histories.sortedWith(SalaryHistoryDescendingComparator()).forEach { h ->
            RecordCard("${plainNumber(h.monthlySalary)} $currency من ${formatYmd(h.effectiveStartDate)}${if (h.note.isNotBlank()) " - ${h.note}" else ""}") {
                TextButton(onClick = { viewModel.deleteSalaryHistory(h.id) }) { Text("حذف") }
            }
        }
        InputField("الراتب الشهري الجديد", salaryText, number = true) { salaryText = it }
        InputField("تاريخ السريان (yyyy/MM/dd)", salaryDate) { salaryDate = it }
        InputField("ملاحظة", salaryNote) { salaryNote = it }
        // Parsed on each recomposition. The button below is enabled only for a positive amount and
        // a date that parses, and its click checks the nulls again.
        val newSalary = salaryText.trim().toDoubleOrNull()
        val newSalaryDate = parseYmd(salaryDate)
        // After adding, the amount and note clear but the date stays for the next entry.
        Button(onClick = {
            if (newSalary != null && newSalaryDate != null) viewModel.addSalaryHistory(newSalary, newSalaryDate, salaryNote.trim())
            salaryText = ""; salaryNote = ""
        }, enabled = newSalary != null && newSalary > 0 && newSalaryDate != null) { Text("إضافة راتب") }

        SectionTitle("تصفية الحساب وقفله 🔐")
        Text("يُصفّى الحساب حتى نهاية التاريخ المختار ويُرحّل الرصيد كرصيد افتتاحي.", style = MaterialTheme.typography.bodySmall)
        InputField("تاريخ التصفية (yyyy/MM/dd)", settleDate) { settleDate = it }
        // Enabled while the date text parses. The confirm dialog parses it again and does nothing
        // if it no longer parses.
        Button(onClick = { confirmSettle = true }, enabled = parseYmd(settleDate) != null) { Text("تصفية وقفل الحساب") }
    }

    // Id 0 adds a new leave; any other id updates a copy of that record with the new dates and
    // reason, keeping its other fields. The dialog closes after either call.
    leaveDialog?.let { leave -> LeaveDialog(leave, onDismiss = { leaveDialog = null }) { start, end, reason ->
        if (leave.id == 0) viewModel.addLeavePeriod(start, end, reason)
        else viewModel.updateLeavePeriod(leave.copy(startDate = start, endDate = end, reason = reason))
        leaveDialog = null
    } }
    if (confirmSettle) {
        AlertDialog(
            onDismissRequest = { confirmSettle = false },
            title = { Text("تصفية الحساب حتى $settleDate") },
            text = { Text("سيتم قفل الحساب وترحيل الرصيد. هل أنت متأكد؟") },
            confirmButton = { TextButton(onClick = {
                confirmSettle = false
                parseYmd(settleDate)?.let { viewModel.settleAndLockAccount(it) }
            }) { Text("تأكيد التصفية") } },
            dismissButton = { TextButton(onClick = { confirmSettle = false }) { Text("إلغاء") } }
        )
    }
}

/**
 * Edit dialog for one leave; its text state is remembered once from the record passed in.
 */
@Composable
private fun LeaveDialog(leave: LeaveRecord, onDismiss: () -> Unit, onSave: (Long, Long?, String) -> Unit) {
    var start by remember { mutableStateOf(formatYmd(leave.startDate)) }
    var end by remember { mutableStateOf(leave.endDate?.let { formatYmd(it) } ?: "") }
    var reason by remember { mutableStateOf(leave.reason) }
    val startMs = parseYmd(start)
    val endMs = parseYmd(end)
    // Saving needs a start that parses and an end that is blank (ongoing) or parses to a day not
    // before the start, so an end one day before the start disables the button. The save button's
    // !! on startMs depends on this check, and a blank reason is saved as a fixed default reason.
    val valid = startMs != null && (end.isBlank() || (endMs != null && endMs >= startMs))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (leave.id == 0) "إجازة جديدة" else "تعديل الإجازة") },
        text = {
            Column {
                InputField("بداية الإجازة (yyyy/MM/dd)", start) { start = it }
                InputField("نهاية الإجازة (اختياري)", end) { end = it }
                InputField("سبب الإجازة", reason) { reason = it }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(startMs!!, endMs, reason.trim().ifEmpty { "إجازة" }) }, enabled = valid) { Text("حفظ الإجازة") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } }
    )
}
