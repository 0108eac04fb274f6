/*
 * Draws the salary dashboard: view-model flows are collected into Compose state, and the screen
 * shows metric cards, action buttons, voice-command status and a list of recent transactions.
 * Which dialog is open is held in local state: addType opens the add dialog and editing opens the
 * edit dialog. Each dialog hands its result to a view-model method and then clears that state,
 * which closes it. TxCard and both dialogs use typeLabel, so a type code shows the same label in
 * the list, the add title and the edit title.
 */
package com.example.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.data.Transaction
import com.example.util.AbsenceUtils
import com.example.util.LanguageStrings
import com.example.viewmodel.SalaryViewModel

/**
 * Maps a stored type code to its display label. Any code not listed falls through to else and is
 * shown unchanged, so a new type still shows something readable.
 */
private fun typeLabel(type: String) = when (type) {
    "DEPOSIT" -> "إيداع"
    "SPENDING" -> "صرفة"
    "DRAW" -> "سحبية"
    "ABSENCE" -> "غياب"
    "SETTLEMENT" -> "تصفية حساب"
    "OPENING_BALANCE" -> "رصيد افتتاحي"
    else -> type
}

@Composable
internal fun DashboardScreen(viewModel: SalaryViewModel, s: LanguageStrings) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val m by viewModel.metrics.collectAsState()
    val txs by viewModel.transactions.collectAsState()
    val recording by viewModel.isRecordingVoice.collectAsState()
    val listening by viewModel.isListening.collectAsState()
    val speech by viewModel.speechInputText.collectAsState()
    val playingId by viewModel.playingAudioId.collectAsState()
    // Settings can be null, for example before they are loaded. Then cur is empty and every amount
    // is shown with no currency suffix.
    val cur = settings?.currency ?: ""
    // addType uses rememberSaveable, so an open add dialog survives a configuration change.
    // editing uses plain remember, so an open edit dialog is dropped when the activity is
    // recreated.
    var addType by rememberSaveable { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Transaction?>(null) }
    // The result callback starts recording only when the user grants permission. A denial does
    // nothing and shows no message.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startVoiceRecordingForCommand()
    }
    val onCardClick: (Transaction) -> Unit = { editing = it }
    // Works as a toggle. Tapping the row that is already playing stops playback; tapping any other
    // row starts that row's voice note, and the view model decides what happens to a note already
    // playing.
    val onPlay: (Transaction) -> Unit = { if (playingId == it.id) viewModel.stopAudioPlayback() else viewModel.playTransactionVoiceNote(it) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("${s.welcomeGreeting} ${settings?.employeeName ?: ""}", style = MaterialTheme.typography.titleLarge) }
        item { Row { Metric(s.netBalanceTitle, "${formatMoney(m.netBalance)} $cur", highlight = true) } }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric(s.earnedSalaryTitle, "${formatMoney(m.earnedSalary)} $cur")
            Metric(s.totalSpendingsTitle, "${formatMoney(m.totalSpendings)} $cur")
        } }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric(s.totalDrawsTitle, "${formatMoney(m.totalDraws)} $cur")
            Metric(s.workDaysTitle, formatMoney(m.workedDays))
            Metric(s.absenceDaysTitle, formatMoney(m.absenceCount))
        } }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton(s.addSpending) { addType = "SPENDING" }
            ActionButton(s.addDraw) { addType = "DRAW" }
        } }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("إيداع 💰") { addType = "DEPOSIT" }
            ActionButton(s.addAbsence) { addType = "ABSENCE" }
        } }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three cases, checked in order: if recording is active, stop it; if microphone
            // permission is already granted, start recording at once; otherwise ask for
            // permission, and the launcher above starts recording if it is granted.
            ActionButton(if (recording) "إيقاف التسجيل ⏹" else "أمر صوتي 🎤") {
                when {
                    recording -> viewModel.stopVoiceRecordingForCommand()
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                        viewModel.startVoiceRecordingForCommand()
                    else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            ActionButton("اسمعني وضعي المالي 🔊") { viewModel.announceFinancialStatus() }
        } }
        // Shown while either flag is set. When both are true, the listening text wins.
        if (listening || recording) item { Text(if (listening) "جاري الاستماع... تكلم الآن" else "جاري التسجيل...", color = MaterialTheme.colorScheme.primary) }
        if (speech.isNotBlank()) item { Text("سمعت: $speech") }
        item { OutlinedButton(onClick = { viewModel.logoutUser() }, Modifier.fillMaxWidth()) { Text("تبديل الحساب / تسجيل الخروج") } }
        item { Text(s.recentTransactionsHeader, style = MaterialTheme.typography.titleMedium) }
        if (txs.isEmpty()) item { Text(s.noTransactionsYet) }
        // Rows are keyed by id, so Compose keeps each row's identity when the list reorders or
        // changes. The ids come from the table's primary key, so they are unique within the list.
        items(txs, key = { it.id }) { tx ->
            TxCard(tx, cur, playingId == tx.id, TransactionsFeedCardClick(onCardClick, tx), TransactionsFeedPlayClick(onPlay, tx))
        }
    }
    // On save, the amount, the optional date and the optional note go to addTransaction as one new
    // entry of the chosen type. Setting addType to null afterwards closes the dialog.
    addType?.let { type -> AddTxDialog(type, s, onDismiss = { addType = null }) { amount, date, note ->
        viewModel.addTransaction(type, amount, text = note, customTimestamp = date); addType = null
    } }
    // Both save and delete clear editing, so the dialog closes after either action. Delete passes
    // the original tx, not the values edited in the fields.
    editing?.let { tx -> EditTxDialog(tx, s, onDismiss = { editing = null },
        onSave = { viewModel.updateTransaction(it); editing = null },
        onDelete = { viewModel.deleteTransaction(tx); editing = null }) }
}

/**
 * weight(1f) gives every card in a row an equal share of its width: two cards take half each,
 * three take a third each. mergeDescendants makes a screen reader read the title and the value as
 * one item.
 */
@Composable
private fun RowScope.Metric(title: String, value: String, highlight: Boolean = false) =
    Card(Modifier.weight(1f).semantics(mergeDescendants = true) {}, colors = if (highlight)
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors()) {
        Column(Modifier.padding(10.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            Text(value, style = if (highlight) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }

@Composable
private fun RowScope.ActionButton(label: String, onClick: () -> Unit) =
    Button(onClick = onClick, modifier = Modifier.weight(1f)) { Text(label) }

@Composable
private fun TxCard(tx: Transaction, cur: String, playing: Boolean, onClick: () -> Unit, onPlay: () -> Unit) =
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${typeLabel(tx.type)}: ${amountText(tx, cur)}", fontWeight = FontWeight.Bold)
                Text(formatYmd(tx.timestamp, "yyyy/MM/dd HH:mm"), style = MaterialTheme.typography.bodySmall)
                tx.voiceText?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // The play button appears only for transactions that have a recorded note path. While
            // that note plays, the icon and its description switch to a stop action.
            if (tx.voiceNotePath != null) IconButton(onClick = onPlay) {
                Icon(if (playing) Icons.Default.Close else Icons.Default.PlayArrow, contentDescription = if (playing) "إيقاف التشغيل" else "تشغيل الملاحظة الصوتية")
            }
        }
    }

/**
 * ABSENCE amounts are hours, so they are shown with an hours unit; every other type is shown with
 * the currency.
 */
private fun amountText(tx: Transaction, cur: String) =
    if (tx.type == "ABSENCE") "${formatMoney(tx.amount)} ساعة" else "${formatMoney(tx.amount)} $cur"

@Composable
private fun AddTxDialog(type: String, s: LanguageStrings, onDismiss: () -> Unit, onSave: (Double, Long?, String?) -> Unit) {
    val absence = type == "ABSENCE"
    // For absences the field starts at 12, which the field label gives as one day; for other types
    // it starts empty.
    var amount by rememberSaveable { mutableStateOf(if (absence) "12" else "") }
    var date by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var invalid by rememberSaveable { mutableStateOf(false) }
    // On save, a non-absence amount that doesn't parse becomes 0.0 and fails the value <= 0 check,
    // so "abc", "0" and "-5" are all rejected and "250" passes. Absence text goes through
    // AbsenceUtils.parseAbsenceHours and must also come out positive. A blank date gives a null
    // timestamp, while a non-blank date that parseYmd cannot read marks the form invalid. A blank
    // note is sent as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("إضافة ${typeLabel(type)}") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(amount, { amount = it }, label = { Text(if (absence) "ساعات الغياب (12 = يوم، 1:30)" else "المبلغ") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(date, { date = it }, label = { Text("التاريخ yyyy/MM/dd (اختياري)") }, singleLine = true)
            OutlinedTextField(note, { note = it }, label = { Text("ملاحظة (اختياري)") })
            if (invalid) Text("قيمة أو تاريخ غير صالح", color = MaterialTheme.colorScheme.error)
        } },
        confirmButton = { TextButton(onClick = {
            val value = if (absence) AbsenceUtils.parseAbsenceHours(amount) else amount.trim().toDoubleOrNull() ?: 0.0
            val ts = if (date.isBlank()) null else parseYmd(date)
            invalid = value <= 0 || (date.isNotBlank() && ts == null)
            if (!invalid) onSave(value, ts, note.trim().ifBlank { null })
        }) { Text("حفظ") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancelBtn) } }
    )
}

@Composable
private fun EditTxDialog(tx: Transaction, s: LanguageStrings, onDismiss: () -> Unit, onSave: (Transaction) -> Unit, onDelete: () -> Unit) {
    val absence = tx.type == "ABSENCE"
    var amount by rememberSaveable { mutableStateOf(if (absence) AbsenceUtils.formatAbsenceHoursForInput(tx.amount) else formatMoney(tx.amount).replace(",", "")) }
    var note by rememberSaveable { mutableStateOf(tx.voiceText ?: "") }
    var invalid by rememberSaveable { mutableStateOf(false) }
    // Saving copies tx and changes only amount and voiceText. id, type, timestamp and
    // voiceNotePath are kept, so updateTransaction gets the same row with the new values. An
    // amount that doesn't parse, or isn't positive, keeps the dialog open and shows the error
    // text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تعديل ${typeLabel(tx.type)}") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(amount, { amount = it }, label = { Text(if (absence) "ساعات الغياب" else "المبلغ") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(note, { note = it }, label = { Text("ملاحظة") })
            if (invalid) Text("قيمة غير صالحة", color = MaterialTheme.colorScheme.error)
            // Deletes at once, with no confirmation step, through the onDelete callback.
            TextButton(onClick = onDelete) { Text("حذف العملية", color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = { TextButton(onClick = {
            val value = if (absence) AbsenceUtils.parseAbsenceHours(amount) else amount.trim().toDoubleOrNull() ?: 0.0
            invalid = value <= 0
            if (!invalid) onSave(tx.copy(amount = value, voiceText = note.trim().ifBlank { null }))
        }) { Text("حفظ التعديل") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancelBtn) } }
    )
}
