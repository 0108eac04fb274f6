package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.util.AppLanguage
import com.example.util.LanguageStrings
import com.example.viewmodel.SalaryViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Root of the UI: the lock screen until unlocked, the accounts screen while no account is open,
 * else the four tabs.
 */
@Composable
fun SalaryApp(viewModel: SalaryViewModel) {
    val settings by viewModel.settings.collectAsState()
    val lang = AppLanguage.fromCode(settings?.appLanguage ?: "ar")
    val strings = remember(lang) { LanguageStrings(lang) }
    val security by viewModel.appSecurityState.collectAsState()
    val activeUser by viewModel.activeUser.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    var unlocked by rememberSaveable { mutableStateOf(false) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(Unit) { viewModel.checkForUpdates() }
    LaunchedEffect(Unit) { viewModel.userNotice.collect { snackbar.showSnackbar(it) } }
    val locked = security.enabled && !unlocked
    val tabs = listOf(
        "الرئيسية" to Icons.Default.Home, "العمل" to Icons.Default.DateRange,
        "التقارير" to Icons.Default.Info, "الإعدادات" to Icons.Default.Settings
    )
    CompositionLocalProvider(LocalLayoutDirection provides if (lang.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                if (!locked && activeUser != null) NavigationBar {
                    tabs.forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(selected = tab == i, onClick = { tab = i },
                            icon = { Icon(icon, contentDescription = null) }, label = { Text(label) })
                    }
                }
            }
        ) { pad ->
            Column(Modifier.fillMaxSize().padding(pad)) {
                if (!locked && error != null) Text(error ?: "", color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth().padding(8.dp))
                Box(Modifier.weight(1f)) {
                    when {
                        locked -> LockScreen(security) { unlocked = true }
                        activeUser == null -> AccountsScreen(viewModel, strings)
                        tab == 1 -> WorkRecordsScreen(viewModel)
                        tab == 2 -> ReportsScreen(viewModel)
                        tab == 3 -> SettingsScreen(viewModel)
                        else -> DashboardScreen(viewModel, strings)
                    }
                }
            }
        }
        UpdateDialog(viewModel)
    }
}

private const val YMD = "yyyy/MM/dd"

/** Parses yyyy/MM/dd without leniency (text after the date is ignored); null when blank or unparseable. */
internal fun parseYmd(text: String): Long? = runCatching {
    SimpleDateFormat(YMD, Locale.US).apply { isLenient = false }.parse(text.trim())?.time
}.getOrNull()

internal fun formatYmd(ms: Long, pattern: String = YMD): String = SimpleDateFormat(pattern, Locale.US).format(Date(ms))

/** 1500.0 -> "1,500", 12.5 -> "12.50". */
internal fun formatMoney(v: Double): String =
    if (v == Math.floor(v)) String.format(Locale.US, "%,.0f", v) else String.format(Locale.US, "%,.2f", v)
