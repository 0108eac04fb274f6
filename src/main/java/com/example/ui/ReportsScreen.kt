package com.example.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.AppDatabase
import com.example.util.AdMobManager
import com.example.util.AppLanguage
import com.example.util.LanguageStrings
import com.example.util.PdfPrintHelper
import com.example.viewmodel.SalaryViewModel
import com.example.viewmodel.WorkerBalanceItem
import com.example.viewmodel.restoreBackupJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Chips(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) }, modifier = Modifier.padding(end = 4.dp))
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

@Composable
fun ReportsScreen(viewModel: SalaryViewModel) {
    val context = LocalContext.current
    val activity = context.findActivity()
    val scope = rememberCoroutineScope()
    val settings by viewModel.settings.collectAsState()
    val users by viewModel.registeredUsers.collectAsState()
    val s = remember(settings?.appLanguage) { LanguageStrings(AppLanguage.fromCode(settings?.appLanguage ?: "ar")) }
    var fromDate by remember { mutableStateOf("") }
    var toDate by remember { mutableStateOf("") }
    var txType by remember { mutableStateOf("ALL") }
    var balanceMode by remember { mutableStateOf("AFTER_EACH_TX") }
    var showSummary by remember { mutableStateOf(true) }
    var allWorkers by remember { mutableStateOf(true) }
    val chosen = remember { mutableStateListOf<String>() }
    var cutoffDate by remember { mutableStateOf(formatYmd(System.currentTimeMillis())) }
    var balances by remember { mutableStateOf<List<WorkerBalanceItem>?>(null) }
    var pasteDialog by remember { mutableStateOf(false) }
    var pastedText by remember { mutableStateOf("") }
    val fileOpNotification = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val showBackupDialog = remember { mutableStateOf(false) }

    fun restoreJson(json: String) = scope.launch {
        val ok = viewModel.restoreBackupJson(json)
        fileOpNotification.value = if (ok) Pair(true, "✅ تمت استعادة النسخة الاحتياطية بنجاح") else Pair(false, "❌ نص النسخة الاحتياطية غير صالح")
    }
    val exportJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) scope.launch {
            val json = viewModel.exportBackupJson()
            val ok = runCatching { withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } != null } }.getOrDefault(false)
            fileOpNotification.value = if (ok) Pair(true, "✅ تم حفظ النسخة الاحتياطية (JSON) بنجاح") else Pair(false, "❌ فشل حفظ النسخة الاحتياطية")
        }
    }
    val importJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            val json = runCatching { withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } } }.getOrNull()
            if (json == null) showRestoreReadError(uri.lastPathSegment ?: uri.toString(), context, fileOpNotification) else restoreJson(json)
        }
    }
    val saveDbLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        if (uri != null) scope.launch(Dispatchers.IO) { copyDatabaseToUri(viewModel, context, uri, fileOpNotification) }
    }
    val restoreDbLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            RestoreFromStreamTask({ context.contentResolver.openInputStream(uri) }, context, viewModel, uri.lastPathSegment ?: uri.toString(), fileOpNotification, showBackupDialog).invoke()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        SectionTitle(s.fullStatement)
        Row {
            InputField("من تاريخ (yyyy/MM/dd)", fromDate, modifier = Modifier.weight(1f)) { fromDate = it }
            InputField("إلى تاريخ", toDate, modifier = Modifier.weight(1f)) { toDate = it }
        }
        Chips(listOf("ALL" to "الكل", "SPENDING" to "الصرفيات", "DRAW" to "السحبيات", "DEPOSIT" to "الإيداعات", "ABSENCE" to "الغياب"), txType) { txType = it }
        Chips(listOf("AFTER_EACH_TX" to "الرصيد بعد كل عملية", "END_OF_REPORT" to "الرصيد في نهاية الكشف"), balanceMode) { balanceMode = it }
        SwitchRow("إظهار ملخص الإجماليات", showSummary) { showSummary = it }
        Button(onClick = {
            val current = settings ?: return@Button
            AdMobManager.showInterstitial(activity) {
                PdfPrintHelper.printSalaryReport(
                    activity ?: context, current, viewModel.transactions.value, viewModel.metrics.value,
                    startDateFilter = parseYmd(fromDate), endDateFilter = parseYmd(toDate), showTotalSummary = showSummary,
                    balanceDisplayMode = balanceMode, transactionTypeFilter = txType,
                    salaryHistories = viewModel.salaryHistoriesState.value, leaves = viewModel.leavesState.value
                )
            }
        }, enabled = settings != null, modifier = Modifier.fillMaxWidth()) { Text(s.exportPdf) }
        OutlinedButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, viewModel.getReportText())
            context.startActivity(Intent.createChooser(send, "مشاركة كشف الحساب"))
        }, modifier = Modifier.fillMaxWidth()) { Text("مشاركة الكشف كنص 📤") }

        SectionTitle("كشف أرصدة العمال 👥")
        CheckRow("كل العمال", allWorkers) { allWorkers = it }
        if (!allWorkers) users.forEach { name -> CheckRow(name, name in chosen) { if (it) chosen.add(name) else chosen.remove(name) } }
        InputField("الأرصدة حتى تاريخ (yyyy/MM/dd)", cutoffDate) { cutoffDate = it }
        Button(onClick = {
            scope.launch { balances = viewModel.getAllWorkersBalances(parseYmd(cutoffDate), if (allWorkers) null else chosen.toSet()) }
        }, enabled = allWorkers || chosen.isNotEmpty()) { Text("عرض الأرصدة") }
        balances?.let { items ->
            items.forEach { Text("${it.workerName}: ${it.statusText}") }
            OutlinedButton(onClick = { PdfPrintHelper.printWorkerBalancesReport(activity ?: context, items, parseYmd(cutoffDate)) }) { Text("طباعة كشف الأرصدة 🖨️") }
        }

        SectionTitle(s.backupRestoreSection)
        fileOpNotification.value?.let { (ok, msg) -> Text(msg, color = if (ok) Color(0xFF059669) else Color(0xFFDC2626)) }
        OutlinedButton(onClick = { exportJsonLauncher.launch("salary_backup.json") }, modifier = Modifier.fillMaxWidth()) { Text("تصدير نسخة احتياطية (JSON)") }
        OutlinedButton(onClick = { importJsonLauncher.launch(arrayOf("application/json", "text/plain")) }, modifier = Modifier.fillMaxWidth()) { Text("استعادة نسخة احتياطية من ملف (JSON)") }
        OutlinedButton(onClick = { pasteDialog = true }, modifier = Modifier.fillMaxWidth()) { Text(s.restoreByPasteBtn) }
        Text(s.backupDescription, style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { saveDbLauncher.launch(AppDatabase.getDatabaseNameForUser(viewModel.activeUser.value)) }, modifier = Modifier.fillMaxWidth()) { Text(s.createBackupBtn) }
        OutlinedButton(onClick = { restoreDbLauncher.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) { Text(s.restoreBackupBtn) }
    }

    if (pasteDialog) {
        AlertDialog(
            onDismissRequest = { pasteDialog = false },
            title = { Text(s.pasteBackupTitle) },
            text = { OutlinedTextField(value = pastedText, onValueChange = { pastedText = it }, placeholder = { Text(s.pasteBackupHint) }, modifier = Modifier.fillMaxWidth(), maxLines = 8) },
            confirmButton = { TextButton(onClick = { pasteDialog = false; restoreJson(pastedText); pastedText = "" }, enabled = pastedText.isNotBlank()) { Text(s.confirmRestoreBtn) } },
            dismissButton = { TextButton(onClick = { pasteDialog = false }) { Text(s.cancelBtn) } }
        )
    }
}
