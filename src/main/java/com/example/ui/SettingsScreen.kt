/*
 * Settings form for the salary settings, plus small row and field helpers that other screens
 * reuse. SettingsScreen waits for the view model's settings flow and then keeps two local copies
 * keyed on the stored settings: form holds toggles and choices, and fields is a map of text
 * buffers for typed values. Nothing is written until Save, which parses each buffer, falls back to
 * the form value, and sends a single updateSalarySettings call; the stored change then rebuilds
 * both copies. The app lock, currency list, update check and data reset skip Save and call the
 * view model directly.
 */
package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.util.AppLanguage
import com.example.util.LanguageStrings
import com.example.viewmodel.SalaryViewModel

// A number as typed back into a field: 150000.0 -> "150000", 2.5 -> "2.5".
internal fun plainNumber(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

/**
 * Bold section heading with extra space above it, used to split the long settings and records
 * columns.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/**
 * The whole row is the toggle target. The Switch gets a null onCheckedChange so it only draws the
 * state, and a disabled row ignores taps on both the label and the switch.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Single-line outlined field. number only switches to the decimal keyboard and does not filter
 * what is typed, so callers still have to parse or filter the text.
 */
@Composable
internal fun InputField(label: String, value: String, number: Boolean = false, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = modifier,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default
    )
}

/**
 * Binds the field to one key of the snapshot map, so typing writes into the map and triggers
 * recomposition. A key that is not in the map shows as empty and is added on the first edit.
 */
@Composable
private fun MapField(label: String, key: String, fields: SnapshotStateMap<String, String>, number: Boolean = true, modifier: Modifier = Modifier.fillMaxWidth()) {
    InputField(label, fields[key] ?: "", number, modifier) { fields[key] = it }
}

/**
 * The row and the radio button share one onClick, so a tap anywhere on the row selects the choice.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

/**
 * Settings screen with a user tab and a system tab over one shared Save button, plus the currency
 * and reset dialogs.
 */
@Composable
fun SettingsScreen(viewModel: SalaryViewModel) {
    // Until the settings flow delivers a value, the screen shows only a loading line and returns
    // before any local state is created.
    val current = viewModel.settings.collectAsState().value
    if (current == null) {
        Text("جاري تحميل الإعدادات...", Modifier.padding(16.dp))
        return
    }
    // The strings object is rebuilt only when the stored language code changes, so a language
    // picked in the form takes effect after Save.
    val s = remember(current.appLanguage) { LanguageStrings(AppLanguage.fromCode(current.appLanguage)) }
    val security by viewModel.appSecurityState.collectAsState()
    val currencies by viewModel.currenciesState.collectAsState()
    // Selected tab, 0 for user and 1 for system. rememberSaveable keeps it across configuration
    // changes, unlike the other local state here.
    var tab by rememberSaveable { mutableStateOf(0) }
    // The form starts again from the stored settings whenever they change (after a save too).
    var form by remember(current) { mutableStateOf(current) }
    // Text buffers for the typed values, keyed by name and seeded from the stored settings;
    // amounts go through plainNumber so a whole salary shows without a trailing .0. They are keyed
    // on current, so a save or any other stored change discards unsaved edits.
    val fields = remember(current) {
        mutableStateMapOf(
            "salary" to plainNumber(current.monthlySalary), "start" to formatYmd(current.startWorkDate),
            "currency" to current.currency, "spending" to plainNumber(current.standardSpendingAmount),
            "priorAbsences" to current.priorAbsenceCount.toString(), "priorSpendings" to plainNumber(current.priorSpendingsAmount),
            "priorDraws" to plainNumber(current.priorDrawsAmount), "hour" to current.dailyReminderHour.toString(),
            "minute" to current.dailyReminderMinute.toString(), "name" to current.employeeName,
            "opening" to plainNumber(current.openingBalance)
        )
    }
    // The dialog flags and new-currency inputs use plain remember, so a configuration change
    // closes the dialogs and clears the inputs.
    var showCurrencies by remember { mutableStateOf(false) }
    var newCurrencyName by remember { mutableStateOf("") }
    var newCurrencySymbol by remember { mutableStateOf("") }
    // Draft lock code. It resets to the stored code whenever the stored one changes, for example
    // after saving it.
    var pin by remember(security.pin) { mutableStateOf(security.pin) }
    var confirmReset by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text(s.settingsAndControl, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        TabRow(selectedTabIndex = tab, modifier = Modifier.padding(vertical = 8.dp)) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(s.userTab) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(s.systemTab) })
        }
        // On the user tab, number fields write to the fields map and switches write to form;
        // neither is stored until Save.
        if (tab == 0) {
            Text(s.userSettingsSubtitle, style = MaterialTheme.typography.bodySmall)
            MapField(s.employeeNameLabel, "name", fields, number = false)
            MapField(s.monthlySalaryLabel, "salary", fields)
            MapField("تاريخ بدء العمل (yyyy/MM/dd)", "start", fields, number = false)
            MapField(s.currencyLabel, "currency", fields, number = false)
            // Opens the currency dialog. A pick there only fills the currency field, and Save is
            // what stores it.
            OutlinedButton(onClick = { showCurrencies = true }) { Text(s.quickCurrencySelect) }
            MapField("الصرف اليومي المعتاد", "spending", fields)
            MapField("أيام غياب سابقة", "priorAbsences", fields)
            MapField("صرفيات سابقة", "priorSpendings", fields)
            MapField("سحبيات سابقة", "priorDraws", fields)
            MapField("الرصيد الافتتاحي", "opening", fields)
            // Each switch replaces form with a copy, so the other toggles in form keep their
            // unsaved values.
            SwitchRow("التذكير اليومي", form.dailyReminderEnabled) { form = form.copy(dailyReminderEnabled = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hour and minute are kept as text here and are clamped to 0..23 and 0..59 only on
                // Save.
                MapField("ساعة التذكير", "hour", fields, modifier = Modifier.weight(1f))
                MapField("دقيقة التذكير", "minute", fields, modifier = Modifier.weight(1f))
            }
            SwitchRow("إضافة الصرف اليومي تلقائياً", form.autoAddDailySpending) { form = form.copy(autoAddDailySpending = it) }
            SwitchRow("الصرفيات تُخصم من الراتب", form.isSpendingDeductedFromSalary) { form = form.copy(isSpendingDeductedFromSalary = it) }
            SwitchRow("العمل متوقف مؤقتاً", form.isWorkPaused) { form = form.copy(isWorkPaused = it) }
        } else {
            Text(s.systemSettingsSubtitle, style = MaterialTheme.typography.bodySmall)
            // System tab toggles also stay in form until Save, but the lock controls below write
            // at once.
            SwitchRow("القراءة الصوتية", form.voiceEnabled) { form = form.copy(voiceEnabled = it) }
            SectionTitle("مظهر التطبيق")
            // Theme mode is stored as one of these three codes; a stored value outside them leaves
            // no row selected.
            listOf("DARK" to "داكن", "LIGHT" to "فاتح", "SYSTEM" to "حسب النظام").forEach { (mode, label) ->
                ChoiceRow(label, form.themeMode == mode) { form = form.copy(themeMode = mode) }
            }
            SectionTitle(s.appLanguageLabel)
            AppLanguage.entries.forEach { lang ->
                val label = lang.displayName.ifEmpty { lang.name } // the hidden names stay hidden
                // Only a language with a code can be stored; otherwise the stored language stays.
                ChoiceRow(label, AppLanguage.fromCode(form.appLanguage) == lang) { form = form.copy(appLanguage = lang.code.ifEmpty { form.appLanguage }) }
            }
            SectionTitle("حماية التطبيق 🔒")
            // Non-digits are dropped as they are typed, because the decimal keyboard still allows
            // separators. The draft is stored only by the lock switch or the save-code button.
            InputField("رمز القفل (4 أرقام على الأقل)", pin, number = true) { pin = it.filter(Char::isDigit) }
            // The switch can always be turned off, but turning it on needs a draft of at least 4
            // digits, which is stored together with the flag. Biometric stays on only while the
            // lock stays on: switching the lock off passes false for it.
            SwitchRow("قفل التطبيق برمز", security.enabled, enabled = security.enabled || pin.length >= 4) {
                viewModel.updateAppSecurity(it, pin, security.biometricEnabled && it)
            }
            // Stores the draft code and keeps the current lock and biometric flags. It is enabled
            // from 4 digits, so a 3-digit draft cannot replace the code.
            TextButton(onClick = { viewModel.updateAppSecurity(security.enabled, pin, security.biometricEnabled) }, enabled = pin.length >= 4) { Text("حفظ رمز القفل") }
            // Biometric can change only while the lock is on, and this call keeps the stored code
            // rather than the unsaved draft.
            SwitchRow("الدخول بالبصمة", security.biometricEnabled, enabled = security.enabled) {
                viewModel.updateAppSecurity(security.enabled, security.pin, it)
            }
            SectionTitle(s.liveUpdatesTitle)
            Text(s.currentVersionText)
            // Starts an update check flagged as manual.
            OutlinedButton(onClick = { viewModel.checkForUpdates(isManual = true) }) { Text(s.checkUpdates) }
            SectionTitle("مسح جميع البيانات")
            // Only opens the confirmation dialog; the data is cleared from there.
            OutlinedButton(onClick = { confirmReset = true }) { Text("مسح جميع البيانات 🗑️") }
            SectionTitle(s.devInfoTitle)
            Text(s.developerTitle)
            Text(s.developerName)
            Text(s.appObjective, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // On Save, num and int parse the trimmed buffer and fall back to the form value when it is
        // blank or invalid, so a salary of "abc" keeps the old salary and an hour of "25" becomes
        // 23. Currency and start date fall back the same way, but a blank name is stored as empty.
        // The security values come from the stored settings, which leaves lock changes to
        // updateAppSecurity.
        Button(onClick = {
            fun num(key: String, old: Double) = fields[key]?.trim()?.toDoubleOrNull() ?: old
            fun int(key: String, old: Int) = fields[key]?.trim()?.toIntOrNull() ?: old
            viewModel.updateSalarySettings(
                salary = num("salary", form.monthlySalary), startDate = parseYmd(fields["start"] ?: "") ?: form.startWorkDate,
                currency = fields["currency"]?.trim()?.ifEmpty { null } ?: form.currency,
                standardSpending = num("spending", form.standardSpendingAmount), priorAbsences = int("priorAbsences", form.priorAbsenceCount),
                priorSpendings = num("priorSpendings", form.priorSpendingsAmount), priorDraws = num("priorDraws", form.priorDrawsAmount),
                dailyReminderEnabled = form.dailyReminderEnabled, dailyReminderHour = int("hour", form.dailyReminderHour).coerceIn(0, 23),
                dailyReminderMinute = int("minute", form.dailyReminderMinute).coerceIn(0, 59), employeeName = fields["name"]?.trim() ?: "",
                voiceEnabled = form.voiceEnabled, openingBalance = num("opening", form.openingBalance),
                securityEnabled = current.securityEnabled, securityPin = current.securityPin, biometricEnabled = current.biometricEnabled,
                autoAddDailySpending = form.autoAddDailySpending, isSpendingDeductedFromSalary = form.isSpendingDeductedFromSalary,
                isWorkPaused = form.isWorkPaused, themeMode = form.themeMode, appLanguage = form.appLanguage
            )
        }, modifier = Modifier.fillMaxWidth()) { Text(s.saveBtn) }
    }

    // Currency picker: each row picks or deletes one currency from the view model's list, and the
    // inputs below add a custom currency.
    if (showCurrencies) {
        AlertDialog(
            onDismissRequest = { showCurrencies = false },
            title = { Text(s.quickCurrencySelect) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    currencies.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The pick action receives a setter for the currency buffer, the item,
                            // and the dialog's close callback; the delete action receives the view
                            // model's delete function and the item.
                            TextButton(onClick = CurrencySelectAction({ fields["currency"] = it }, item, { showCurrencies = false }), modifier = Modifier.weight(1f)) {
                                Text("${item.flag} ${item.name} (${item.symbol})")
                            }
                            TextButton(onClick = CurrencyDeleteAction(viewModel::deleteCurrency, item)) { Text("حذف ${item.symbol}") }
                        }
                    }
                    InputField("اسم العملة الجديدة", newCurrencyName) { newCurrencyName = it }
                    InputField("رمز العملة", newCurrencySymbol) { newCurrencySymbol = it }
                    // Add trims both inputs and clears them right after the call, whatever the
                    // call does. It stays disabled until both inputs hold non-blank text.
                    Button(onClick = {
                        viewModel.addCustomCurrency(newCurrencyName.trim(), newCurrencySymbol.trim())
                        newCurrencyName = ""; newCurrencySymbol = ""
                    }, enabled = newCurrencyName.isNotBlank() && newCurrencySymbol.isNotBlank()) { Text("إضافة عملة") }
                }
            },
            confirmButton = { TextButton(onClick = { showCurrencies = false }) { Text(s.cancelBtn) } }
        )
    }
    // Reset confirmation: the confirm button closes the dialog before calling resetAllData, and
    // dismissing only closes it.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("مسح جميع البيانات") },
            text = { Text("سيتم حذف كل العمليات والإعدادات لهذا الحساب نهائياً. هل أنت متأكد؟") },
            confirmButton = { TextButton(onClick = { confirmReset = false; viewModel.resetAllData() }) { Text("نعم، امسح الكل") } },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(s.cancelBtn) } }
        )
    }
}
