package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.CurrencyItem
import com.example.data.LeaveRecord
import com.example.data.SalaryHistory
import com.example.data.SalaryRepository
import com.example.data.SalarySettings
import com.example.data.Transaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    private val sharedPrefs: SharedPreferences = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val securityPrefs = application.getSharedPreferences("security_prefs", Context.MODE_PRIVATE)

    private val _appSecurityState = MutableStateFlow(
        AppSecurityState(
            isEnabled = securityPrefs.getBoolean("security_enabled", false),
            pin = securityPrefs.getString("security_pin", "") ?: "",
            isBiometricEnabled = securityPrefs.getBoolean("biometric_enabled", false)
        )
    )
    val appSecurityState: StateFlow<AppSecurityState> = _appSecurityState.asStateFlow()

    fun updateAppSecurity(enabled: Boolean, pin: String, biometricEnabled: Boolean) {
        securityPrefs.edit()
            .putBoolean("security_enabled", enabled)
            .putString("security_pin", pin)
            .putBoolean("biometric_enabled", biometricEnabled)
            .apply()
        // Updated at once; apply() writes to disk in the background, so the flow can be ahead of
        // the stored values for a moment.
        _appSecurityState.value = AppSecurityState(enabled, pin, biometricEnabled)
    }

    // Multi-user states
    val activeUser = MutableStateFlow<String?>(sharedPrefs.getString("active_user", null))
    /**
     * Sorted once here; later changes are re-sorted where the set is written.
     */
    val registeredUsers = MutableStateFlow<List<String>>(
        sharedPrefs.getStringSet("registered_users", emptySet())?.toList()?.sorted() ?: emptyList()
    )

    // Default account auto-open states
    val alwaysOpenDefaultAccount = MutableStateFlow(sharedPrefs.getBoolean("always_open_default_account", false))
    val defaultAccountName = MutableStateFlow<String?>(sharedPrefs.getString("default_account_name", null))

    fun setAlwaysOpenDefaultAccount(enabled: Boolean, targetUser: String? = null) {
        val editor = sharedPrefs.edit().putBoolean("always_open_default_account", enabled)
        if (enabled) {
            // A given targetUser wins even when blank; it is not replaced by the active user. With
            // no usable name the flag is still saved as true and the earlier default name is kept.
            val userToSet = targetUser?.trim() ?: activeUser.value?.trim()
            if (!userToSet.isNullOrBlank()) {
                editor.putString("default_account_name", userToSet)
                defaultAccountName.value = userToSet
            }
        } else {
            editor.remove("default_account_name")
            defaultAccountName.value = null
        }
        editor.apply()
        alwaysOpenDefaultAccount.value = enabled
    }

    /**
     * Builds a new repository each call; the database comes from getDatabaseForUser for that name,
     * with null meaning no user.
     */
    private fun getRepoForUser(user: String?): SalaryRepository {
        val database = AppDatabase.getDatabaseForUser(getApplication<Application>(), user)
        return SalaryRepository(
            database.salaryDao(),
            database.transactionDao(),
            database.currencyDao(),
            database.salaryHistoryDao(),
            database.leaveDao()
        )
    }

    // The current user repository state flow. It updates dynamically whenever user is switched.
    private val currentRepoFlow = MutableStateFlow<SalaryRepository>(getRepoForUser(activeUser.value))

    // Combine current repository expression values to provide flat StateFlows
    val settings: StateFlow<SalarySettings?> = currentRepoFlow.flatMapLatest { it.settings }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * flatMapLatest cancels collection from the previous repository on a user switch;
     * WhileSubscribed(5000) keeps the upstream alive 5 s after the last collector leaves.
     */
    val transactions: StateFlow<List<Transaction>> = currentRepoFlow.flatMapLatest { it.transactions }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This list is shown only until the repository's currency flow first emits.
     */
    val currenciesState: StateFlow<List<CurrencyItem>> = currentRepoFlow.flatMapLatest { it.currencies }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf(
            CurrencyItem("USD", "🇺🇸", "US Dollar", "$"),
            CurrencyItem("EUR", "🇪🇺", "Euro", "€"),
            CurrencyItem("GBP", "🇬🇧", "Pound Sterling", "£"),
            CurrencyItem("JPY", "🇯🇵", "Japanese Yen", "¥"),
            CurrencyItem("AED", "🇦🇪", "UAE Dirham", "د.إ"),
            CurrencyItem("SAR", "🇸🇦", "Saudi Riyal", "﷼")
        ))

    val salaryHistoriesState: StateFlow<List<SalaryHistory>> = currentRepoFlow.flatMapLatest { it.salaryHistories }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val leavesState: StateFlow<List<LeaveRecord>> = currentRepoFlow.flatMapLatest { it.leaves }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private fun getRepository(): SalaryRepository = currentRepoFlow.value

    // Voice recognition UI states
    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _isRecordingVoice = MutableStateFlow(false)
    val isRecordingVoice: StateFlow<Boolean> = _isRecordingVoice.asStateFlow()

    // Audio clip playback states
    private val _isPlayingAudioId = MutableStateFlow<Int?>(null)
    val isPlayingAudioId: StateFlow<Int?> = _isPlayingAudioId.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _userNotice = MutableSharedFlow<String>()
    val userNotice: SharedFlow<String> = _userNotice.asSharedFlow()

    // Update checks states
    private val _updateInfo = MutableStateFlow(UpdateInfo())
    val updateInfo: StateFlow<UpdateInfo> = _updateInfo.asStateFlow()

    // Voice input text processed
    private val _speechInputText = MutableStateFlow<String?>(null)
    val speechInputText: StateFlow<String?> = _speechInputText.asStateFlow()

    // Aggregated calculation flows. The metrics combine settings + transactions + histories + leaves.
    val metrics: StateFlow<SalaryMetrics?> = combine(
        settings,
        transactions,
        salaryHistoriesState,
        leavesState
    ) { s, trx, histories, leaves ->
        if (s == null) null else SalaryCalculator.calculateMetrics(s, trx, histories, leaves)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Voice engine callbacks
    private fun onVoiceResult(result: String) {
        // The recognised text is published and recording cleared before parsing, so the UI shows
        // the input even if parsing fails.
        _speechInputText.value = result
        _isRecordingVoice.value = false
        parseAndAddVoiceTransaction(result)
    }

    private fun onVoiceError(err: String) {
        _errorMessage.value = err
        _isRecordingVoice.value = false
        speakOutText(err)
    }

    private fun onListeningChanged(listening: Boolean) {
        _isListening.value = listening
        // Listening stopping also ends recording, but listening starting never sets recording on.
        if (!listening) {
            _isRecordingVoice.value = false
        }
    }

    private fun String?.isNull_or_blank_check(): Boolean = this == null || this.isBlank()

    fun registerNewUserAccount(
        name: String,
        salary: Double,
        startDate: Long,
        currency: String,
        standardSpending: Double,
        dailyReminderEnabled: Boolean,
        dailyReminderHour: Int,
        dailyReminderMinute: Int,
        openingBalance: Double
    ) {
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) return

        // Copied because the set returned by getStringSet must not be modified in place; editing
        // the copy and writing it back is what persists the change.
        val usersSet: MutableSet<String> =
            sharedPrefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: LinkedHashSet()
        // Checked before the add, so setupNewAccount runs only for a name not yet registered;
        // registering an existing name just switches to it and leaves its data as it was.
        val isBrandNew = !usersSet.contains(trimmedName)
        usersSet.add(trimmedName)
        // Keep the currently active account registered as well
        val current = activeUser.value
        if (!current.isNullOrBlank()) {
            usersSet.add(current.trim())
        }
        sharedPrefs.edit().putStringSet("registered_users", usersSet).apply()
        sharedPrefs.edit().putString("active_user", trimmedName).apply()
        registeredUsers.value = usersSet.toList().sorted()
        activeUser.value = trimmedName

        // Any open database for this name is closed before the repository is rebuilt, so
        // getRepoForUser below opens it afresh.
        AppDatabase.closeDatabaseForUser(trimmedName)
        val newRepo = getRepoForUser(trimmedName)
        // Setting this makes every flatMapLatest flow drop the old repository and follow this one,
        // before account setup on the IO thread has finished.
        currentRepoFlow.value = newRepo
        viewModelScope.launch(Dispatchers.IO) {
            if (isBrandNew) {
                newRepo.setupNewAccount(
                    salary,
                    startDate,
                    currency,
                    standardSpending,
                    dailyReminderEnabled,
                    dailyReminderHour,
                    dailyReminderMinute,
                    trimmedName,
                    openingBalance
                )
            }
        }
    }

    fun loginUser(name: String) {
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) return

        val usersSet: MutableSet<String> =
            sharedPrefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: LinkedHashSet()
        // Any non-blank name is registered on login, even one never set up; ensureDefaultSettings
        // below fills in its settings.
        usersSet.add(trimmedName)
        sharedPrefs.edit()
            .putStringSet("registered_users", usersSet)
            .putString("active_user", trimmedName)
            .apply()
        registeredUsers.value = usersSet.toList().sorted()
        activeUser.value = trimmedName

        val newRepo = getRepoForUser(trimmedName)
        currentRepoFlow.value = newRepo
        viewModelScope.launch(Dispatchers.IO) {
            // Runs after the repository switch, so observers may briefly see null settings for a
            // fresh database.
            newRepo.ensureDefaultSettings(trimmedName)
        }
    }

    fun logoutUser() {
        sharedPrefs.edit().remove("active_user").apply()
        activeUser.value = null
        // A null user selects the default, user-less database; registered accounts and their
        // databases are left untouched.
        val defaultRepo = getRepoForUser(null)
        currentRepoFlow.value = defaultRepo
    }

    fun deleteUser(name: String) {
        val trimmedName = name.trim()
        val usersSet: MutableSet<String> =
            sharedPrefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: LinkedHashSet()
        usersSet.remove(trimmedName)
        sharedPrefs.edit()
            .putStringSet("registered_users", usersSet)
            .remove("deleted_spending_dates_$trimmedName")
            .apply()
        registeredUsers.value = usersSet.toList().sorted()

        // Compared against the stored preference, not defaultAccountName, so this works whatever
        // the flow currently holds.
        if (sharedPrefs.getString("default_account_name", null) == trimmedName) {
            sharedPrefs.edit()
                .remove("default_account_name")
                .putBoolean("always_open_default_account", false)
                .apply()
            alwaysOpenDefaultAccount.value = false
            defaultAccountName.value = null
        }

        // Closed first so the database and its side files are not deleted while still open.
        AppDatabase.closeDatabaseForUser(trimmedName)
        try {
            val dbName = AppDatabase.getDatabaseNameForUser(trimmedName)
            getApplication<Application>().deleteDatabase(dbName)
            val dbFile = getApplication<Application>().getDatabasePath(dbName)
            // Remove SQLite side files left next to the database
            File(dbFile.path + "-wal").delete()
            File(dbFile.path + "-shm").delete()
            File(dbFile.path + "-journal").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // registeredUsers no longer holds the deleted name and is sorted, so the next account is
        // the alphabetically first one left; with none left the app falls back to the user-less
        // database.
        if (activeUser.value == trimmedName) {
            val nextUser = registeredUsers.value.firstOrNull()
            if (nextUser != null) {
                // loginUser adds the name back to the registered set, which is harmless here
                // because it is already there.
                loginUser(nextUser)
            } else {
                logoutUser()
            }
        }
    }
}
