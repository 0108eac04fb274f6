/*
 * Shows the registered workers held by SalaryViewModel, lets the user open, delete or mark one as
 * the default account, and adds new workers through a registration form. AccountsScreen collects
 * three view-model flows as Compose state, so the list and the default-account controls redraw
 * whenever the view model emits. Every user action is sent back to the view model rather than
 * changed here. Deletion is two steps: the trash icon only records a name in toDelete, and the
 * confirmation dialog makes the actual deleteUser call. RegisterForm keeps its raw text in
 * saveable state and validates it only when Save is pressed.
 */
package com.example.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.util.LanguageStrings
import com.example.viewmodel.SalaryViewModel
import java.util.Calendar

@Composable
internal fun AccountsScreen(viewModel: SalaryViewModel, s: LanguageStrings) {
    val users by viewModel.registeredUsers.collectAsState()
    val alwaysOpen by viewModel.alwaysOpenDefaultAccount.collectAsState()
    val defaultName by viewModel.defaultAccountName.collectAsState()
    // Holds the name waiting for delete confirmation, and null means no dialog. rememberSaveable
    // keeps a pending confirmation open across configuration changes.
    var toDelete by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.appTitle, style = MaterialTheme.typography.titleLarge)
        Text("العمال المسجلون", style = MaterialTheme.typography.titleMedium)
        if (users.isEmpty()) Text("لا توجد حسابات مسجلة بعد، سجّل عاملاً جديداً")
        users.forEach { name ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The radio buttons appear only while always-open is on. Picking one keeps the
                    // flag true and passes that name as the new default. If defaultName is null,
                    // no button shows as selected.
                    if (alwaysOpen) RadioButton(selected = name == defaultName, onClick = { viewModel.setAlwaysOpenDefaultAccount(true, name) })
                    Text(name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { viewModel.loginUser(name) }) { Text("فتح الحساب") }
                    IconButton(onClick = { toDelete = name }) { Icon(Icons.Default.Delete, contentDescription = "حذف $name") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("فتح الحساب الافتراضي دائماً عند التشغيل", Modifier.weight(1f))
            // Turning the switch on needs a name, so it uses the current default and otherwise the
            // first registered user. With an empty list it passes null. Turning it off passes the
            // same fallback name.
            Switch(checked = alwaysOpen, onCheckedChange = { viewModel.setAlwaysOpenDefaultAccount(it, defaultName ?: users.firstOrNull()) })
        }
        RegisterForm(viewModel, s)
    }
    // The dialog sits outside the scrolling Column so it overlays the screen. Confirm deletes and
    // then clears toDelete, while dismiss or cancel only clears it.
    toDelete?.let { name ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("حذف حساب $name؟") },
            text = { Text("سيتم حذف جميع بيانات هذا العامل نهائياً.") },
            confirmButton = { TextButton(onClick = { viewModel.deleteUser(name); toDelete = null }) { Text("تأكيد الحذف") } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text(s.cancelBtn) } }
        )
    }
}

@Composable
private fun RegisterForm(viewModel: SalaryViewModel, s: LanguageStrings) {
    val context = LocalContext.current
    var name by rememberSaveable { mutableStateOf("") }
    var salary by rememberSaveable { mutableStateOf("") }
    // The start date is held as text and starts as today's formatted date. A hand-typed value is
    // checked only on save, through parseYmd.
    var startDate by rememberSaveable { mutableStateOf(formatYmd(System.currentTimeMillis())) }
    var currency by rememberSaveable { mutableStateOf("ريال يمني") }
    var spending by rememberSaveable { mutableStateOf("0") }
    var reminder by rememberSaveable { mutableStateOf(true) }
    var hour by rememberSaveable { mutableStateOf("20") }
    var minute by rememberSaveable { mutableStateOf("0") }
    var opening by rememberSaveable { mutableStateOf("0") }
    var invalid by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("تسجيل عامل جديد", style = MaterialTheme.typography.titleMedium)
        InputField(s.employeeNameLabel, name) { name = it }
        InputField(s.monthlySalaryLabel, salary, true) { salary = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            InputField("تاريخ بدء العمل (yyyy/MM/dd)", startDate, modifier = Modifier.weight(1f)) { startDate = it }
            // The picker opens on the typed date, or on today if parseYmd returns null. The chosen
            // year, month and day go straight into Calendar.set, which uses the same zero-based
            // month as DatePickerDialog. Hour, minute and second are zeroed before formatting.
            IconButton(onClick = {
                val c = Calendar.getInstance().apply { timeInMillis = parseYmd(startDate) ?: System.currentTimeMillis() }
                DatePickerDialog(context, { _, y, m, d ->
                    startDate = formatYmd(Calendar.getInstance().apply { set(y, m, d, 0, 0, 0) }.timeInMillis)
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
            }) { Icon(Icons.Default.DateRange, contentDescription = "اختيار التاريخ") }
        }
        InputField(s.currencyLabel, currency) { currency = it }
        InputField("الصرف اليومي المعتاد", spending, true) { spending = it }
        InputField("الرصيد الافتتاحي", opening, true) { opening = it }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("تذكير يومي")
            Switch(checked = reminder, onCheckedChange = { reminder = it })
            // The hour and minute fields are hidden when the reminder is off, but their current
            // values are still sent on save.
            if (reminder) {
                InputField("الساعة", hour, true, Modifier.weight(1f)) { hour = it }
                InputField("الدقيقة", minute, true, Modifier.weight(1f)) { minute = it }
            }
        }
        if (invalid) Text("يرجى إدخال الاسم والراتب وتاريخ صحيح (yyyy/MM/dd)", color = MaterialTheme.colorScheme.error)
        // Save is blocked when the name is blank, the salary is missing, unparsable or not above
        // zero, or the date does not parse. For example, salary "0" sets invalid and no call is
        // made. The !! operators rely on that check. Optional fields fall back instead of failing:
        // hour "25" becomes 23, a blank minute becomes 0, and a blank currency becomes the default
        // text. Fields are not cleared after a successful save.
        Button(modifier = Modifier.fillMaxWidth(), onClick = {
            val sal = salary.trim().toDoubleOrNull()
            val start = parseYmd(startDate)
            invalid = name.isBlank() || sal == null || sal <= 0 || start == null
            if (!invalid) viewModel.registerNewUserAccount(
                name.trim(), sal!!, start!!, currency.trim().ifBlank { "ريال يمني" },
                spending.trim().toDoubleOrNull() ?: 0.0, reminder,
                (hour.trim().toIntOrNull() ?: 20).coerceIn(0, 23), (minute.trim().toIntOrNull() ?: 0).coerceIn(0, 59),
                opening.trim().toDoubleOrNull() ?: 0.0
            )
        }) { Text(s.saveBtn) }
    }
}
