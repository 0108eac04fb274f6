/*
 * Tracks one worker's salary per named account, with each name mapped to its own database and
 * currentRepoFlow holding the active account's repository. Every exposed table stream switches to
 * the new database when that repository changes. Which account opens, and the list of accounts,
 * live in one SharedPreferences file; a single app-wide lock setting lives in a second file.
 * Balances come from several day-by-day routines: live metrics for the active account, a
 * per-worker balance up to a cutoff, closing a period with a SETTLEMENT, and a recount of stored
 * settlements. Most actions launch in viewModelScope, write through the repository, then emit a
 * notice and may speak a confirmation.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.CurrencyItem
import com.example.data.LeaveRecord
import com.example.data.SalaryHistory
import com.example.data.SalaryRepository
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.ArabicTtsHelper
import com.example.util.LeaveUtils
import com.example.util.ReminderHelper
import com.example.util.SpeechRecognizerHelper
import com.example.util.VoiceRecorderHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * The opt-in covers flatMapLatest, which kotlinx.coroutines marks as experimental and which every
 * per-account stream below uses.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds registered_users, active_user, always_open_default_account, default_account_name and
     * one deleted_spending_dates_<name> set per account. It is internal, so other code in the
     * module can read and write the same keys.
     */
    internal val sharedPrefs = application.getSharedPreferences("salary_app_prefs", Context.MODE_PRIVATE)

    // Security prefs & state
    private val securityPrefs = application.getSharedPreferences("app_security_prefs", Context.MODE_PRIVATE)
    /**
     * Read once at construction. In this file only updateAppSecurity writes it, and it updates the
     * preferences and this flow together, so both hold the same values afterwards. The setting
     * belongs to the whole app, not to any one account.
     */
    private val _appSecurityState = MutableStateFlow(
        AppSecurityState(
            enabled = securityPrefs.getBoolean("security_enabled", false),
            pin = securityPrefs.getString("security_pin", "") ?: "",
            biometricEnabled = securityPrefs.getBoolean("biometric_enabled", false)
        )
    )
    val appSecurityState: StateFlow<AppSecurityState> = _appSecurityState.asStateFlow()

    // Current Active User State
    internal val activeUser = MutableStateFlow<String?>(null)

    /**
     * Every assignment in this file stores a sorted copy of the stored set. deleteUser relies on
     * that order when it picks the next account to open.
     */
    val registeredUsers = MutableStateFlow<List<String>>(emptyList())
    
    /**
     * Mirrors the stored flag. setAlwaysOpenDefaultAccount and deleteUser update the preference
     * and this flow together.
     */
    val alwaysOpenDefaultAccount = MutableStateFlow(sharedPrefs.getBoolean("always_open_default_account", false))

    val defaultAccountName = MutableStateFlow<String?>(sharedPrefs.getString("default_account_name", null))

    // Repository of the current active user
    internal val currentRepoFlow = MutableStateFlow<SalaryRepository?>(
        run {
            // The same choice as the startup user in init: the last active name counts as registered,
            // and a default name opens only while it is registered.
            val active = sharedPrefs.getString("active_user", null)?.trim()?.takeIf { it.isNotBlank() }
            val users = (sharedPrefs.getStringSet("registered_users", emptySet()) ?: emptySet()) + listOfNotNull(active)
            val alwaysOpen = sharedPrefs.getBoolean("always_open_default_account", false)
            val user = if (users.size == 1) {
                users.firstOrNull() ?: sharedPrefs.getString("active_user", null)
            } else if (users.size > 1 && alwaysOpen) {
                // Worked case: users {A, B} with the flag on. A stored default of B opens B. A
                // stored default of C is not registered, so the last active name is used instead.
                sharedPrefs.getString("default_account_name", null)?.trim()?.takeIf { it in users } ?: active
            } else {
                null
            }
            // When no user is chosen this still builds a repository, for the null-name database.
            // The streams below nevertheless map a null repository to empty values.
            getRepoForUser(user)
        }
    )

    // TTS and Audio helpers
    private val ttsHelper = ArabicTtsHelper(application)
    private val recorderHelper = VoiceRecorderHelper(application)

    // Streams of the active user's tables, switched whenever the repository changes
    val settings: StateFlow<SalarySettings?> = currentRepoFlow.flatMapLatest { repo ->
        repo?.salarySettings ?: flowOf<SalarySettings?>(null)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val transactions: StateFlow<List<Transaction>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allTransactions ?: flowOf<List<Transaction>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Unlike the other streams, this one stops its upstream 5 seconds after the last collector
     * leaves. It keeps showing its last list until a collector returns and the upstream restarts.
     */
    val currenciesState: StateFlow<List<CurrencyItem>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allCurrencies ?: flowOf<List<CurrencyItem>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val salaryHistoriesState: StateFlow<List<SalaryHistory>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.salaryHistories ?: flowOf<List<SalaryHistory>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val leavesState: StateFlow<List<LeaveRecord>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allLeaves ?: flowOf<List<LeaveRecord>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // UI Hub & Interaction state
    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()
    
    /**
     * startVoiceRecordingForCommand sets this to true. A result, an error, the end of listening or
     * stopVoiceRecordingForCommand clears it.
     */
    private val _isRecordingVoice = MutableStateFlow(false)
    val isRecordingVoice: StateFlow<Boolean> = _isRecordingVoice.asStateFlow()

    /**
     * Holds the id of the transaction whose voice note is playing, or null when nothing plays. The
     * UI can highlight one row with it.
     */
    private val _playingAudioId = MutableStateFlow<Int?>(null)
    val playingAudioId: StateFlow<Int?> = _playingAudioId.asStateFlow()

    /**
     * Also carries a progress text while a voice command is being parsed.
     * parseAndAddVoiceTransaction clears it afterwards or replaces it with a failure text.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Has no replay, so a collector only receives notices emitted after it subscribes. It is
     * internal because helper classes given this view model emit into it too.
     */
    internal val _userNotice = MutableSharedFlow<String>(extraBufferCapacity = 10)
    val userNotice: SharedFlow<String> = _userNotice.asSharedFlow()

    internal val _updateInfo = MutableStateFlow(UpdateInfo())
    val updateInfo: StateFlow<UpdateInfo> = _updateInfo.asStateFlow()

    private val _speechInputText = MutableStateFlow("")
    val speechInputText: StateFlow<String> = _speechInputText.asStateFlow()
    
    /**
     * Consumed and cleared by parseAndAddVoiceTransaction when a parsed command is saved. It is
     * also cleared whenever a new recording starts.
     */
    private var temporaryAudioPath: String? = null
    internal var isCheckingAutoSpendings = false

    // Startup logic
    init {
        // The stored set is copied before it is edited. The last active name is added to the copy,
        // so an account that was open last time always counts as registered here.
        val usersSet: MutableSet<String> =
            sharedPrefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: LinkedHashSet<String>()
        val initialActive = sharedPrefs.getString("active_user", null)
        if (!initialActive.isNullOrBlank()) {
            usersSet.add(initialActive.trim())
        }
        val isAlwaysOpen = sharedPrefs.getBoolean("always_open_default_account", false)
        val defaultSavedUser = sharedPrefs.getString("default_account_name", null)

        // A single account opens directly; several open the default (or last active) one only when requested
        val targetStartupUser = if (usersSet.size == 1) {
            // Worked cases with users {A, B, C} and always-open on: a default of C opens C, while
            // an unregistered default with last active B opens B. With the flag off, or with no
            // users, the result is null, which means the no-name database.
            usersSet.first()
        } else if (usersSet.size > 1 && isAlwaysOpen && !defaultSavedUser.isNullOrBlank() &&
            usersSet.contains(defaultSavedUser.trim())
        ) {
            defaultSavedUser.trim()
        } else if (usersSet.size > 1 && isAlwaysOpen && !initialActive.isNullOrBlank() &&
            usersSet.contains(initialActive.trim())
        ) {
            initialActive.trim()
        } else {
            null
        }
        // currentRepoFlow was already set by its initializer using the same rule, so activeUser
        // and the repository agree. This block writes no active_user preference.
        activeUser.value = targetStartupUser
        registeredUsers.value = usersSet.toList().sorted()

        // The startup account's repository, taken now: an account registered or opened meanwhile
        // must not get this startup work.
        val repository = repository
        // Runs off the main thread in this order: seed currencies, make sure a settings row
        // exists, migrate the lock setting, then recount settlements. One try covers all the
        // steps, so the first failure skips the rest and is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.seedDefaultCurrenciesIfEmpty()

                // 1. Ensure a settings row exists
                val current = repository.getSalarySettingsDirect()
                if (current == null) {
                    val defaultSettings = SalarySettings(
                        id = 1,
                        employeeName = targetStartupUser ?: initialActive ?: ""
                    )
                    // The new row takes the startup name, then the last active name, then a blank
                    // name, so a first launch always has a settings row to read.
                    repository.insertOrUpdateSalarySettings(defaultSettings)
                    Log.d("SalaryViewModel", "Initialized default empty salary settings row in database.")
                } else if (!targetStartupUser.isNullOrBlank() && current.employeeName != targetStartupUser) {
                    // Make sure the active account owner matches
                    repository.insertOrUpdateSalarySettings(current.copy(employeeName = targetStartupUser))
                } else if (targetStartupUser.isNullOrBlank() && usersSet.isEmpty() && current.employeeName.isNotBlank()) {
                    // Register the owner of an existing settings row as the first account
                    val existingName = current.employeeName.trim()
                    usersSet.add(existingName)
                    sharedPrefs.edit().putStringSet("registered_users", usersSet).apply()
                    registeredUsers.value = usersSet.toList().sorted()
                    // loginUser switches currentRepoFlow to this name's database. The local
                    // repository captured above still points at the startup database, so the
                    // settlement recount below runs there.
                    loginUser(existingName)
                }

                // 2. Migrate/set up the single global security preferences
                if (!securityPrefs.contains("security_enabled")) {
                    // Try active user first, then search all registered users
                    if (current != null && current.securityEnabled && current.securityPin.isNotBlank()) {
                        updateAppSecurity(true, current.securityPin, current.biometricEnabled)
                        Log.d("SalaryViewModel", "Migrated legacy PIN from active worker to global app security.")
                    } else {
                        // Opens each registered account's database directly and takes the first
                        // one with security enabled and a non-blank PIN. A failing account is
                        // logged and skipped, and the scan goes on.
                        for (uName in usersSet) {
                            try {
                                val uDb = AppDatabase.getDatabaseForUser(getApplication(), uName)
                                val uSettings = uDb.salaryDao().getSalarySettingsDirect()
                                if (uSettings != null && uSettings.securityEnabled && uSettings.securityPin.isNotBlank()) {
                                    updateAppSecurity(true, uSettings.securityPin, uSettings.biometricEnabled)
                                    Log.d("SalaryViewModel", "Migrated legacy PIN from user $uName to global app security.")
                                    break
                                }
                            } catch (e: Exception) {
                                Log.w("SalaryViewModel", "Failed to check legacy security for $uName", e)
                            }
                        }
                    }
                }
                // Recounts every stored SETTLEMENT of the startup account and may rewrite its
                // amounts and opening balance.
                repairSettlementBalancesIfNeeded(repository)
            } catch (e: Exception) {
                Log.e("SalaryViewModel", "Error checking/initializing default settings", e)
            }
        }
    }

    // Metrics derived from settings, transactions, salary histories and leaves
    val metrics: StateFlow<SalaryMetrics> = combine(settings, transactions, salaryHistoriesState, leavesState) { s, txList, historiesList, leavesList ->
        val actualSettings = s ?: SalarySettings()
        calculateSalaryMetrics(actualSettings, txList, historiesList, leavesList)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SalaryMetrics())

    /**
     * Must stay below settings, since initializers and init blocks run in textual order and this
     * block reads settings.
     */
    init {
        // React to every settings change
        viewModelScope.launch {
            // Receives every settings emission, including the one that follows an account switch,
            // and builds a new SettingsCollector for each. The initial null, seen before the
            // database answers, is skipped.
            settings.collect { s ->
                if (s != null) {
                    // Schedules the reminder and starts the automatic daily spendings.
                    SettingsCollector(getApplication(), this@SalaryViewModel).emit(s)
                }
            }
        }
    }

    /**
     * Left null if construction throws. Every later use goes through ?., so voice commands then
     * start and stop nothing in the recognizer.
     */
    private var speechRecognizerHelper: SpeechRecognizerHelper? = try {
        SpeechRecognizerHelper(
            context = application,
            onResult = { res -> onVoiceResult(res) },
            onError = { err -> onVoiceError(err) },
            onListeningChanged = { isL -> onListeningChanged(isL) }
        )
    } catch (e: Exception) {
        Log.e("SalaryViewModel", "Failed to initialize SpeechRecognizerHelper", e)
        null
    }

    internal val autoAddMutex = Mutex()

    /**
     * apply writes the preferences asynchronously, while the flow updates at once, so observers
     * see the new lock state before it reaches disk. The same PIN then guards every account.
     */
    fun updateAppSecurity(enabled: Boolean, pin: String, biometricEnabled: Boolean) {
        securityPrefs.edit()
            .putBoolean("security_enabled", enabled)
            .putString("security_pin", pin)
            .putBoolean("biometric_enabled", biometricEnabled)
            .apply()
        _appSecurityState.value = AppSecurityState(enabled, pin, biometricEnabled)
    }

    // Multi-user states

    fun setAlwaysOpenDefaultAccount(enabled: Boolean, targetUser: String? = null) {
        val editor = sharedPrefs.edit().putBoolean("always_open_default_account", enabled)
        if (enabled) {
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
     * Builds a new repository from the five DAOs on every call. Which database file a name, or
     * null, maps to is decided by AppDatabase.
     */
    internal fun getRepoForUser(user: String?): SalaryRepository {
        val database = AppDatabase.getDatabaseForUser(getApplication<Application>(), user)
        return SalaryRepository(
            database.salaryDao(),
            database.transactionDao(),
            database.currencyDao(),
            database.salaryHistoryDao(),
            database.leaveDao()
        )
    }

    // The repository currentRepoFlow holds, or a new one for the active user if it holds none.

    private fun getRepository(): SalaryRepository = currentRepoFlow.value ?: getRepoForUser(activeUser.value)

    // The current user's repository
    internal val repository: SalaryRepository get() = getRepository()

    // Voice engine callbacks
    private fun onVoiceResult(result: String) {
        _speechInputText.value = result
        _isRecordingVoice.value = false
        // The recognized text is shown, the recording state ends, and the text is handed to the
        // parser.
        parseAndAddVoiceTransaction(result)
    }

    private fun onVoiceError(err: String) {
        _errorMessage.value = err
        _isRecordingVoice.value = false
        // The error is shown and also spoken, subject to speakOutText's voice setting.
        speakOutText(err)
    }

    private fun onListeningChanged(listening: Boolean) {
        _isListening.value = listening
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
        // A blank name is ignored, so nothing is stored and no account switch happens.
        if (trimmedName.isBlank()) return

        val usersSet: MutableSet<String> =
            sharedPrefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: LinkedHashSet()
        // Checked before the add, so the account setup runs only for a name not yet registered;
        // registering an existing name just switches to it and leaves its data as it was.
        val isBrandNew = !usersSet.contains(trimmedName)
        usersSet.add(trimmedName)
        // Keep the currently active account registered as well
        val current = activeUser.value
        if (!current.isNullOrBlank()) {
            usersSet.add(current.trim())
        }
        // The user list and the active name are saved in two separate apply calls. The flows are
        // then updated directly, without waiting for the writes.
        sharedPrefs.edit().putStringSet("registered_users", usersSet).apply()
        sharedPrefs.edit().putString("active_user", trimmedName).apply()
        registeredUsers.value = usersSet.toList().sorted()
        activeUser.value = trimmedName

        // The database for this name is closed and then opened again through getRepoForUser before
        // the repository is published.
        AppDatabase.closeDatabaseForUser(trimmedName)
        val newRepo = getRepoForUser(trimmedName)
        currentRepoFlow.value = newRepo
        viewModelScope.launch(Dispatchers.IO) {
            // Setup runs only for a name that was not yet stored. The isBrandNew argument passed
            // along is therefore always true here.
            if (isBrandNew) {
                setupNewAccount(
                    isBrandNew,
                    newRepo,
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

    /**
     * Also registers a name that was not on the list, so this doubles as a silent registration.
     * Unlike registerNewUserAccount, it does not add the previously active name to the set.
     */
    fun loginUser(name: String) {
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) return

        val usersSet: MutableSet<String> =
            sharedPrefs.getStringSet("registered_users", emptySet())?.toMutableSet() ?: LinkedHashSet()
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
            // ensureDefaultSettings receives the repository captured in newRepo, so another switch
            // made meanwhile does not redirect it.
            ensureDefaultSettings(newRepo, trimmedName)
        }
    }

    /**
     * Leaves the registered list as it is and switches to the no-name database.
     */
    fun logoutUser() {
        sharedPrefs.edit().remove("active_user").apply()
        activeUser.value = null
        val defaultRepo = getRepoForUser(null)
        currentRepoFlow.value = defaultRepo
    }

    /**
     * Order matters: preferences first, then the default-account cleanup, then the database is
     * closed before its files are deleted so no open connection stays on them. Only after that
     * does the active account change, when it was the deleted one.
     */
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

        if (sharedPrefs.getString("default_account_name", null) == trimmedName) {
            sharedPrefs.edit()
                .remove("default_account_name")
                .putBoolean("always_open_default_account", false)
                .apply()
            alwaysOpenDefaultAccount.value = false
            defaultAccountName.value = null
        }

        // Deleting a name with no database still goes through this path. Any exception is printed,
        // and the user-list changes above stay in effect.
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

        if (activeUser.value == trimmedName) {
            // registeredUsers is sorted, so the alphabetically first remaining account opens.
            // Example: deleting active B from [A, B, C] logs into A, and deleting the last account
            // logs out.
            val nextUser = registeredUsers.value.firstOrNull()
            if (nextUser != null) {
                loginUser(nextUser)
            } else {
                logoutUser()
            }
        }
    }

    /**
     * Runs on IO and opens each worker's database directly, whatever account is active. Selected
     * names that are not in the list are ignored, and the sorted order is kept.
     */
    suspend fun getAllWorkersBalances(cutoffDateMs: Long? = null, selectedWorkerNames: Set<String>? = null): List<WorkerBalanceItem> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val registered = registeredUsers.value
        val activeList = if (registered.isNotEmpty()) registered else listOfNotNull(activeUser.value)
        
        val workersToCalculate = if (selectedWorkerNames != null) {
            activeList.filter { it in selectedWorkerNames }
        } else {
            activeList
        }
        
        val balances = mutableListOf<WorkerBalanceItem>()
        // With no cutoff given, the balance runs up to today, inclusive.
        val effectiveCutoff = cutoffDateMs ?: System.currentTimeMillis()
        
        for (workerName in workersToCalculate) {
            try {
                val uDb = AppDatabase.getDatabaseForUser(getApplication(), workerName)
                // A worker with no settings row gets default settings carrying that name. Its
                // stored name is corrected if it differs, and a failed correction is ignored.
                val uSettings = uDb.salaryDao().getSalarySettingsDirect() ?: SalarySettings(employeeName = workerName)
                if (uSettings.employeeName != workerName) {
                    try {
                        uDb.salaryDao().insertOrUpdateSalarySettings(uSettings.copy(employeeName = workerName))
                    } catch (e: Exception) {
                        // Correcting the stored name is best effort; the balance is still calculated
                    }
                }

                if (uSettings.autoAddDailySpending && uSettings.standardSpendingAmount > 0) {
                    // Missing automatic daily spendings are added before the transactions are
                    // read, so they count in this balance.
                    syncAutoDailySpendingsForWorker(workerName, uDb, uSettings)
                }
                
                val txList = uDb.transactionDao().getAllTransactionsDirect()
                val salaryHistories = uDb.salaryHistoryDao().getAllSalaryHistoriesDirect()
                val leaves = uDb.leaveDao().getAllLeavesDirect()
                
                val balance = calculateWorkerBalanceAtCutoff(
                    settings = uSettings,
                    txList = txList,
                    salaryHistories = salaryHistories,
                    leaves = leaves,
                    cutoffDateMs = effectiveCutoff
                )
                
                val currency = uSettings.currency.ifBlank { "ريال" }
                // toInt truncates and %,d groups thousands in US style. Example: 12345.9 becomes
                // "12,345". A balance within ±0.001 of zero gets the no-balance text.
                val balanceText = when {
                    balance > 0.001 -> "له: ${String.format(java.util.Locale.US, "%,d", balance.toInt())} $currency"
                    balance < -0.001 -> "عليه: ${String.format(java.util.Locale.US, "%,d", kotlin.math.abs(balance).toInt())} $currency"
                    else -> "لا يوجد رصيد"
                }

                balances.add(
                    WorkerBalanceItem(
                        workerName = workerName,
                        currency = currency,
                        monthlySalary = uSettings.monthlySalary,
                        startWorkDate = uSettings.startWorkDate,
                        netBalance = balance,
                        statusText = balanceText
                    )
                )
            } catch (e: Exception) {
                // A failing worker is logged and left out, so the returned list can be shorter
                // than the selection.
                android.util.Log.e("SalaryViewModel", "Error calculating balance for user $workerName", e)
            }
        }
        balances
    }

    /**
     * Calculates a worker's current balance up to a specific cutoff date (inclusive).
     */
    private fun calculateWorkerBalanceAtCutoff(
        settings: SalarySettings,
        txList: List<Transaction>,
        salaryHistories: List<SalaryHistory>,
        leaves: List<LeaveRecord> = emptyList(),
        cutoffDateMs: Long
    ): Double {
        // Normalize cutoffDateMs to midnight at 00:00:00.000 for day comparison
        val cutoffMidnightCal = Calendar.getInstance().apply {
            timeInMillis = cutoffDateMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val cutoffMidnightMs = cutoffMidnightCal.timeInMillis

        // End of the cutoff day at 23:59:59.999 for including transactions on that date
        val cutoffEndCal = Calendar.getInstance().apply {
            timeInMillis = cutoffDateMs
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
        val cutoffEndOfDayMs = cutoffEndCal.timeInMillis

        // A stored OPENING_BALANCE transaction takes precedence over settings.openingBalance as
        // the starting amount.
        val openingTx = txList.find { it.type == "OPENING_BALANCE" }
        val initialOpeningAmount = openingTx?.amount ?: settings.openingBalance

        // Only settlements up to the end of the cutoff day count, and the latest of them becomes
        // the new base.
        val settlementTxs = txList.filter { it.type == "SETTLEMENT" && it.timestamp <= cutoffEndOfDayMs }
        val priorSettlement = settlementTxs.maxByOrNull { it.timestamp }

        val baseOpening: Double
        val baseStartMs: Long

        if (priorSettlement != null) {
            // Start calculating from the day after the latest settlement up to cutoff
            val nextDayCal = Calendar.getInstance().apply {
                timeInMillis = priorSettlement.timestamp
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // After a settlement, the prior absence, spending and draw amounts from the settings
            // are no longer applied; see the checks on priorSettlement below.
            baseOpening = priorSettlement.amount
            baseStartMs = nextDayCal.timeInMillis
        } else {
            // No settlement yet, start from settings startWorkDate
            val startCal = Calendar.getInstance().apply {
                timeInMillis = settings.startWorkDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            baseOpening = initialOpeningAmount
            baseStartMs = startCal.timeInMillis
        }

        // Example: a settlement dated on the cutoff day makes the base start the next day, which
        // is past the cutoff, so the settlement amount is returned as it stands.
        if (baseStartMs > cutoffEndOfDayMs) {
            return baseOpening
        }

        // Normalize work stop date to 23:59:59.999 if set
        val effectiveWorkStop = settings.stopWorkDate?.let {
            // Moved to the end of its day, so the stop day itself still earns.
            val stopCal = Calendar.getInstance().apply {
                timeInMillis = it
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }
            stopCal.timeInMillis
        }

        var totalEarned = 0.0
        var absenceDeduction = 0.0

        val calcCal = Calendar.getInstance().apply {
            timeInMillis = baseStartMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Transactions in the current cycle, excluding settlements and the opening balance
        val activeTxs = txList.filter {
            it.timestamp >= baseStartMs && it.timestamp <= cutoffEndOfDayMs &&
            it.type != "SETTLEMENT" && it.type != "OPENING_BALANCE"
        }

        // One pass per calendar day, from the base start through the cutoff day inclusive.
        // Calendar.add on DAY_OF_YEAR keeps the time at midnight across daylight-saving changes.
        while (calcCal.timeInMillis <= cutoffMidnightMs) {
            val currentTime = calcCal.timeInMillis
            val isOnLeave = LeaveUtils.isDayInLeave(currentTime, leaves)

            // Skip leave days or days after the stop date
            if (!isOnLeave && (effectiveWorkStop == null || currentTime <= effectiveWorkStop)) {
                // Uses the latest salary history whose start day, normalized to midnight, is on or
                // before this day. Without one, the rate is monthlySalary / 30, or a fixed 5000.0
                // when monthlySalary is not positive. Example: 3000 per month gives 100 a day.
                val historyForDay = salaryHistories
                    .filter {
                        Calendar.getInstance().apply {
                            timeInMillis = it.effectiveStartDate
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }.timeInMillis <= currentTime
                    }
                    .maxByOrNull { it.effectiveStartDate }

                val dailyRate = if (historyForDay != null) {
                    historyForDay.dailyRate
                } else {
                    if (settings.monthlySalary > 0.0) (settings.monthlySalary / 30.0) else 5000.0
                }

                totalEarned += dailyRate

                // Absence deductions recorded for this day
                val dayAbsenceTxs = activeTxs.filter {
                    val txCal = Calendar.getInstance().apply {
                        timeInMillis = it.timestamp
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    txCal == currentTime && it.type == "ABSENCE"
                }
                dayAbsenceTxs.forEach { tx ->
                    // 12 absent hours = 1 full day's pay; a non-positive amount counts as a full day
                    val absentHours = if (tx.amount <= 0.0) 12.0 else tx.amount
                    // Example: a rate of 100 and 6 absent hours deducts 100 / 12 × 6 = 50.
                    // Absences on leave days or after the stop date are not deducted, since they
                    // fall outside this branch.
                    val deduction = (dailyRate / 12.0) * absentHours
                    absenceDeduction += deduction
                }
            }
            calcCal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Apply prior absence penalties (only before the first settlement)
        if (priorSettlement == null && settings.priorAbsenceCount > 0) {
            val priorDailyRate = if (settings.monthlySalary > 0.0) (settings.monthlySalary / 30.0) else 5000.0
            // Example: 2 prior absences at 100 a day deduct 2 × 12 × (100 / 12) = 200.
            val priorDeduction = settings.priorAbsenceCount * 12.0 * (priorDailyRate / 12.0)
            absenceDeduction += priorDeduction
        }

        // Apply prior spendings and draws (only before the first settlement)
        val totalPriorSpendings = if (priorSettlement == null) settings.priorSpendingsAmount else 0.0
        val totalPriorDraws = if (priorSettlement == null) settings.priorDrawsAmount else 0.0

        val totalSpendings = activeTxs
            .filter { it.type == "SPENDING" }
            .sumOf { it.amount } + totalPriorSpendings

        val totalDraws = activeTxs
            .filter { it.type == "DRAW" }
            .sumOf { it.amount } + totalPriorDraws

        val totalDeposits = activeTxs
            .filter { it.type == "DEPOSIT" }
            .sumOf { it.amount }

        // Clamped so absences alone never make earnings negative. Draws and spendings can still
        // push the final balance below zero.
        val earnedSalary = max(0.0, totalEarned - absenceDeduction)

        // Worked case with deduction on: opening 200, earned 1000, spending 150, draws 300 gives
        // 200 + 1000 − 150 − 300 = 750. With deduction off, the spending is ignored and the
        // balance is 900.
        return if (settings.isSpendingDeductedFromSalary) {
            baseOpening + earnedSalary + totalDeposits - totalSpendings - totalDraws
        } else {
            baseOpening + earnedSalary + totalDeposits - totalDraws
        }
    }

    private fun calculateSalaryMetrics(
        settings: SalarySettings,
        txList: List<Transaction>,
        salaryHistories: List<SalaryHistory>,
        leaves: List<LeaveRecord>
    ): SalaryMetrics {
        val calendarNow = Calendar.getInstance()

        val calStartRaw = Calendar.getInstance()
        calStartRaw.timeInMillis = settings.startWorkDate

        // Milliseconds are not checked, so a start at exactly midnight plus some milliseconds
        // still counts as a midnight start.
        val isIntradayStart = calStartRaw.get(Calendar.HOUR_OF_DAY) != 0 ||
                calStartRaw.get(Calendar.MINUTE) != 0 ||
                calStartRaw.get(Calendar.SECOND) != 0

        val calStartMidnight = Calendar.getInstance()
        calStartMidnight.timeInMillis = settings.startWorkDate
        calStartMidnight.set(Calendar.HOUR_OF_DAY, 0)
        calStartMidnight.set(Calendar.MINUTE, 0)
        calStartMidnight.set(Calendar.SECOND, 0)
        calStartMidnight.set(Calendar.MILLISECOND, 0)

        // An intraday start counts transactions from the exact start time, otherwise from midnight
        val activePeriodStart = if (isIntradayStart) {
            // Example: a start at 09:30 drops that day's earlier transactions, but the day's full
            // rate is still earned in the loop below.
            settings.startWorkDate
        } else {
            calStartMidnight.timeInMillis
        }

        val calEndMidnight = Calendar.getInstance()
        // The period ends at the stop date when one is set, otherwise today.
        calEndMidnight.timeInMillis = settings.stopWorkDate ?: calendarNow.timeInMillis
        calEndMidnight.set(Calendar.HOUR_OF_DAY, 0)
        calEndMidnight.set(Calendar.MINUTE, 0)
        calEndMidnight.set(Calendar.SECOND, 0)
        calEndMidnight.set(Calendar.MILLISECOND, 0)

        // Inclusive count. Example: start on the 1st and end on the 10th gives a difference of 9
        // and 10 elapsed days. An end before the start gives 0.
        val diffInDays = ((calEndMidnight.timeInMillis - calStartMidnight.timeInMillis) / (1000L * 60 * 60 * 24)).toInt()
        val elapsedDays = if (calStartMidnight.timeInMillis > calEndMidnight.timeInMillis) {
            0
        } else {
            diffInDays + 1
        }

        // 1. Calculate earned salary of calendar days, respecting leaves
        var grossEarned = 0.0
        var totalLeaveDays = 0

        for (d in 0 until elapsedDays) {
            // Days are stepped in fixed 24-hour spans from the start midnight rather than with
            // Calendar.add.
            val dayMs = calStartMidnight.timeInMillis + d * (1000L * 60 * 60 * 24)
            if (LeaveUtils.isDayInLeave(dayMs, leaves)) {
                totalLeaveDays++
            } else {
                // Compares the raw effectiveStartDate with the day's midnight, so a history entry
                // starting after midnight first applies on the next day. The midnight-normalized
                // entries written by updateSalarySettings apply from their own day.
                val activeHist = salaryHistories
                    .filter { it.effectiveStartDate <= dayMs }
                    .maxByOrNull { it.effectiveStartDate }
                val dailyRate = activeHist?.dailyRate ?: if (settings.monthlySalary > 0) settings.monthlySalary / 30.0 else 5000.0
                grossEarned += dailyRate
            }
        }

        // 2. Filter out settled transactions. Only transactions occurring at or after the active period start count!
        val activeTxList = txList.filter { 
            // There is no upper time bound, and unlike calculateWorkerBalanceAtCutoff this filter
            // does not look at settlements.
            it.timestamp >= activePeriodStart && it.type != "SETTLEMENT" && it.type != "OPENING_BALANCE"
        }

        // 3. Daily Rate for absences (use current rate as default for all historical transactions and prior carryover)
        val currentDrMatch = salaryHistories
            .filter { it.effectiveStartDate <= calendarNow.timeInMillis }
            .maxByOrNull { it.effectiveStartDate }
        // Used for the reported daily rate, as the fallback for absences without a matching
        // history, and for the prior absence carryover.
        val defaultDailyRate = currentDrMatch?.dailyRate ?: if (settings.monthlySalary > 0) settings.monthlySalary / 30.0 else 5000.0
        val currentHourlyRate = defaultDailyRate / 12.0

        // 4. Total Absence Hours (including prior carryover, defaulting to 12.0 hours if hours is not configured or <= 0)
        val absenceTxs = activeTxList.filter { it.type == "ABSENCE" }
        // Example: one 6-hour absence plus 1 prior absence gives 6 + 12 = 18 hours.
        val totalAbsenceHours = absenceTxs.sumOf { if (it.amount <= 0.0) 12.0 else it.amount } + (settings.priorAbsenceCount * 12.0)

        // Calculate dynamic absence deduction using historic rates at the time of each absence transaction!
        val absenceDeduction = absenceTxs.sumOf { tx ->
            val hours = if (tx.amount <= 0.0) 12.0 else tx.amount
            val txHistory = salaryHistories
                .filter { it.effectiveStartDate <= tx.timestamp }
                .maxByOrNull { it.effectiveStartDate }
            val txDailyRate = txHistory?.dailyRate ?: defaultDailyRate
            val txHourlyRate = txDailyRate / 12.0
            hours * txHourlyRate
        } + (settings.priorAbsenceCount * 12.0 * currentHourlyRate)

        // Example: 18 hours gives 1.5 absence days.
        val absenceCount = totalAbsenceHours / 12.0 // Absences counted in 12-hour days

        // 5. Spendings & Draws
        val totalSpendings = activeTxList.filter { it.type == "SPENDING" }.sumOf { it.amount } + settings.priorSpendingsAmount
        val totalDraws = activeTxList.filter { it.type == "DRAW" }.sumOf { it.amount } + settings.priorDrawsAmount
        val totalDeposits = activeTxList.filter { it.type == "DEPOSIT" }.sumOf { it.amount }

        // Example: 10 elapsed days, 2 leave days and 1.5 absence days give 6.5 worked days, never
        // below zero.
        val workedDays = max(0.0, elapsedDays.toDouble() - totalLeaveDays - absenceCount)
        
        // 6. Earned Salary Deductions
        val earnedSalary = max(0.0, grossEarned - absenceDeduction)

        // 7. Final Net Balance
        val netBalance = if (settings.isSpendingDeductedFromSalary) {
            // This uses settings.openingBalance and always adds the prior amounts, whereas
            // calculateWorkerBalanceAtCutoff prefers an OPENING_BALANCE transaction.
            earnedSalary + settings.openingBalance + totalDeposits - totalSpendings - totalDraws
        } else {
            earnedSalary + settings.openingBalance + totalDeposits - totalDraws
        }

        // The arguments are positional, starting with the constant 30, so their order must match
        // the SalaryMetrics constructor.
        return SalaryMetrics(
            30,
            defaultDailyRate,
            elapsedDays,
            absenceCount,
            workedDays,
            totalSpendings,
            totalDraws,
            totalDeposits,
            earnedSalary,
            netBalance,
            settings.openingBalance
        )
    }

    internal fun adjustOpeningBalanceForOldTx(
        currentSettings: SalarySettings,
        oldTx: Transaction?,
        newTx: Transaction?
    ): SalarySettings {
        // The new transaction's timestamp is preferred. When both transactions are null, the
        // settings come back unchanged.
        val txTime = newTx?.timestamp ?: oldTx?.timestamp ?: return currentSettings
        // Only transactions dated before the work start date are folded into the opening balance.
        if (txTime >= currentSettings.startWorkDate) {
            return currentSettings
        }
        
        // Pre-start absences are priced at the current default rate; salary histories are not
        // consulted here.
        val defaultDailyRate = if (currentSettings.monthlySalary > 0) currentSettings.monthlySalary / 30.0 else 5000.0
        val defaultHourlyRate = defaultDailyRate / 12.0
        
        var oldEffect = 0.0
        if (oldTx != null) {
            // Types not listed, such as SETTLEMENT and OPENING_BALANCE, have no effect.
            when (oldTx.type) {
                "DEPOSIT" -> oldEffect = oldTx.amount
                "SPENDING" -> oldEffect = -oldTx.amount
                "ABSENCE" -> {
                    val hours = if (oldTx.amount <= 0.0) 12.0 else oldTx.amount
                    oldEffect = -(hours * defaultHourlyRate)
                }
                "DRAW" -> oldEffect = -oldTx.amount
            }
        }
        
        var newEffect = 0.0
        if (newTx != null) {
            when (newTx.type) {
                "DEPOSIT" -> newEffect = newTx.amount
                "SPENDING" -> newEffect = -newTx.amount
                "ABSENCE" -> {
                    val hours = if (newTx.amount <= 0.0) 12.0 else newTx.amount
                    newEffect = -(hours * defaultHourlyRate)
                }
                "DRAW" -> newEffect = -newTx.amount
            }
        }
        
        // Example: a pre-start SPENDING of 100 edited into a DRAW of 150 gives −150 − (−100) =
        // −50, so the opening balance drops by 50.
        val effectDiff = newEffect - oldEffect
        if (effectDiff != 0.0) {
            return currentSettings.copy(openingBalance = currentSettings.openingBalance + effectDiff)
        }
        return currentSettings
    }

    fun settleAndLockAccount(cutOffDateMs: Long) {
        viewModelScope.launch {
            // Each getRepository() call reads the current account anew, so all reads and writes
            // below follow whichever account is active at that moment.
            val currentSettings = getRepository().getSalarySettingsDirect() ?: SalarySettings()
            val txList = getRepository().getAllTransactionsDirect()
            
            // حساب نطاق الفترة المالية [تاريخ البداية الأولي بجداول الإعدادات، تاريخ الإقفال 23:59:59]
            val calCutoffEnd = Calendar.getInstance().apply {
                timeInMillis = cutOffDateMs
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }
            val effectiveCutoffMs = calCutoffEnd.timeInMillis
            
            val calStartMidnight = Calendar.getInstance().apply {
                timeInMillis = currentSettings.startWorkDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            val calCutoffMidnight = Calendar.getInstance().apply {
                timeInMillis = cutOffDateMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            var totalEarnedSalary = 0.0
            var absenceDeduction = 0.0
            
            val allHistories = getRepository().getAllSalaryHistoriesDirect()
            val allLeaves = getRepository().getAllLeavesDirect()
            
            // Covers the start day's midnight through the last millisecond of the cutoff day, both
            // inclusive.
            val periodTransactions = txList.filter {
                it.timestamp in calStartMidnight.timeInMillis..effectiveCutoffMs &&
                it.type != "SETTLEMENT" && it.type != "OPENING_BALANCE"
            }
            
            val daysCal = Calendar.getInstance().apply {
                timeInMillis = calStartMidnight.timeInMillis
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            // Leave days earn nothing, yet absences recorded on them are still deducted, because
            // the deduction sits outside the leave check. stopWorkDate is not consulted here; it
            // is cleared in the new settings below.
            while (daysCal.timeInMillis <= calCutoffMidnight.timeInMillis) {
                val dayMs = daysCal.timeInMillis
                val isOnLeave = LeaveUtils.isDayInLeave(dayMs, allLeaves)
                
                val historyForDay = allHistories
                    .filter { h ->
                        val hCal = Calendar.getInstance().apply {
                            timeInMillis = h.effectiveStartDate
                            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                        }
                        hCal.timeInMillis <= dayMs
                    }
                    .maxByOrNull { it.effectiveStartDate }
                    
                val activeDailyWorkRate = if (historyForDay != null) {
                    historyForDay.dailyRate
                } else if (currentSettings.monthlySalary > 0) {
                    currentSettings.monthlySalary / 30.0
                } else {
                    5000.0
                }
                
                if (!isOnLeave) {
                    totalEarnedSalary += activeDailyWorkRate
                }
                
                val dayAbsences = periodTransactions.filter {
                    val txCal = Calendar.getInstance().apply {
                        timeInMillis = it.timestamp
                        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                    }
                    txCal.timeInMillis == dayMs && it.type == "ABSENCE"
                }
                // A non-positive amount counts as a full 12-hour absence
                for (absTx in dayAbsences) {
                    val hours = if (absTx.amount <= 0) 12.0 else absTx.amount
                    absenceDeduction += (activeDailyWorkRate / 12.0) * hours
                }
                
                daysCal.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            if (currentSettings.priorAbsenceCount > 0) {
                // Prior absences are priced at the salary history in force at the end of the
                // cutoff day, or otherwise at the default rate.
                val priorHistory = allHistories
                    .filter { h -> h.effectiveStartDate <= calCutoffEnd.timeInMillis }
                    .maxByOrNull { it.effectiveStartDate }
                    
                val priorDailyRate = if (priorHistory != null) {
                    priorHistory.dailyRate
                } else if (currentSettings.monthlySalary > 0) {
                    currentSettings.monthlySalary / 30.0
                } else {
                    5000.0
                }
                val priorAbsenceReduction = currentSettings.priorAbsenceCount * 12.0 * (priorDailyRate / 12.0)
                absenceDeduction += priorAbsenceReduction
            }
            
            // The prior amounts are included because the settings' start marks the period being
            // closed. After the closing they are zeroed together with the new start.
            val periodSpendings = periodTransactions.filter { it.type == "SPENDING" }.sumOf { it.amount } + currentSettings.priorSpendingsAmount
            val periodDraws = periodTransactions.filter { it.type == "DRAW" }.sumOf { it.amount } + currentSettings.priorDrawsAmount
            val periodDeposits = periodTransactions.filter { it.type == "DEPOSIT" }.sumOf { it.amount }
            
            val actualEarnedAfterAbsence = maxOf(0.0, totalEarnedSalary - absenceDeduction)
            
            // Worked case: opening 500, earned 3000, absences 100, spending 200 (deducted) and
            // draws 1000 give 500 + 2900 − 200 − 1000 = 2200.
            val finalClosingBalance = if (currentSettings.isSpendingDeductedFromSalary) {
                currentSettings.openingBalance + actualEarnedAfterAbsence + periodDeposits - periodSpendings - periodDraws
            } else {
                currentSettings.openingBalance + actualEarnedAfterAbsence + periodDeposits - periodDraws
            }
            
            val datePart = SimpleDateFormat("yyyy/MM/dd", Locale("ar")).format(Date(effectiveCutoffMs))
            // Stamped at 23:59:59.999 of the cutoff day, so calculateWorkerBalanceAtCutoff picks
            // it up for any cutoff on or after that day.
            val settlementTx = Transaction(
                type = "SETTLEMENT",
                amount = finalClosingBalance,
                timestamp = effectiveCutoffMs,
                voiceText = "🔒 تصفية وإقفال حساب وتدوير الرصيد"
            )
            getRepository().insertTransaction(settlementTx)
            
            // The next period starts the day after the cut-off and carries the closing balance forward
            val nextPeriodStartMs = calCutoffMidnight.apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
            // Clears the stop date and all prior amounts, so the next period starts from the
            // carried balance alone.
            val updatedSettings = currentSettings.copy(
                openingBalance = finalClosingBalance,
                startWorkDate = nextPeriodStartMs,
                stopWorkDate = null,
                priorAbsenceCount = 0,
                priorDrawsAmount = 0.0,
                priorSpendingsAmount = 0.0
            )
            getRepository().insertOrUpdateSalarySettings(updatedSettings)
            
            // Recounts every settlement, including the one just written, and may rewrite amounts
            // and the opening balance set above.
            repairSettlementBalancesIfNeeded(getRepository())
            
            // The amount is truncated with toInt. With no collector, or with a full buffer, the
            // notice is lost.
            _userNotice.tryEmit("🔒 تم تصفية وإقفال حساب الفترة حتى $datePart وتدوير الصافي (${finalClosingBalance.toInt()} ريال) بنجاح")
            
            speakOutText("تمت تصفية وإقفال حساب الفترة وتدوير الصافي المتبقي بنجاح")
        }
    }

    // Recalculates the balance of each settlement transaction, rewriting any settlement
    // whose amount no longer matches, and then saves the resulting opening balance in
    // the settings.
    private suspend fun repairSettlementBalancesIfNeeded(repo: SalaryRepository) {
        // Without a settings row, or without any settlement, nothing is recounted or written.
        val currentSettings = repo.getSalarySettingsDirect() ?: return
        val txList = repo.getAllTransactionsDirect()
        val settlementTxs = txList.filter { it.type == "SETTLEMENT" }.sortedBy { it.timestamp }
        if (settlementTxs.isEmpty()) return

        val salaryHistories = repo.getAllSalaryHistoriesDirect()

        val openingTx = txList.firstOrNull { it.type == "OPENING_BALANCE" }
        val initialOpening = openingTx?.amount ?: currentSettings.openingBalance

        // The first period starts at the earliest of the work start, the oldest transaction and
        // the opening transaction. Transactions dated before the start are therefore counted in
        // it.
        val firstTxMs = txList.minOfOrNull { it.timestamp }
            ?: currentSettings.startWorkDate

        val initialStartMs = minOf(
            currentSettings.startWorkDate,
            firstTxMs,
            openingTx?.timestamp ?: currentSettings.startWorkDate
        )

        var prevOpening = initialOpening
        var prevStartMs = initialStartMs
        var calculatedNetBalance = initialOpening
        var updatedAny = false

        // Local helper for this routine only. It returns the given moment's midnight in the
        // default time zone.
        fun midnight(ms: Long): Long {
            return Calendar.getInstance().apply {
                timeInMillis = ms
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }

        for (sTx in settlementTxs) {
            // Without an OPENING_BALANCE entry the settings hold only the period after the first
            // settlement (its carried balance and start), so that settlement's own amount is where
            // the recount starts; recounting it from them would add the carried balance again.
            if (openingTx == null && sTx === settlementTxs.first() && currentSettings.startWorkDate >= sTx.timestamp) {
                calculatedNetBalance = sTx.amount
                prevOpening = sTx.amount
                // The next period starts at the midnight after this settlement's day.
                prevStartMs = Calendar.getInstance().apply { timeInMillis = midnight(sTx.timestamp); add(Calendar.DATE, 1) }.timeInMillis
                continue
            }
            val sCutoffMs = sTx.timestamp
            val calStartMidnight = Calendar.getInstance().apply {
                timeInMillis = prevStartMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val calCutoffMidnight = Calendar.getInstance().apply {
                timeInMillis = sCutoffMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // The window runs from the period's first midnight to the settlement's exact
            // timestamp, not to the end of its day.
            val activeTxList = txList.filter { transaction ->
                transaction.timestamp >= calStartMidnight.timeInMillis &&
                transaction.timestamp <= sCutoffMs &&
                transaction.type !in setOf("SETTLEMENT", "OPENING_BALANCE") &&
                transaction.id != sTx.id
            }

            var periodEarned = 0.0
            var periodAbsenceDeduction = 0.0

            val calcCal = Calendar.getInstance().apply {
                timeInMillis = calStartMidnight.timeInMillis
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Every day in the period earns its rate, because this loop reads no leave records.
            // The prior settings amounts are not added to any period either.
            while (calcCal.timeInMillis <= calCutoffMidnight.timeInMillis) {
                val dayMs = calcCal.timeInMillis
                val activeHist = salaryHistories
                    .filter { midnight(it.effectiveStartDate) <= dayMs }
                    .maxByOrNull { it.effectiveStartDate }

                val dayRate = if (activeHist != null) activeHist.dailyRate
                else if (currentSettings.monthlySalary > 0.0) currentSettings.monthlySalary / 30.0
                else 5000.0

                periodEarned += dayRate

                val dayAbsTxs = activeTxList.filter { transaction ->
                    midnight(transaction.timestamp) == dayMs && transaction.type == "ABSENCE"
                }

                for (tx in dayAbsTxs) {
                    val absHours = if (tx.amount <= 0.0) 12.0 else tx.amount
                    periodAbsenceDeduction += dayRate / 12.0 * absHours
                }

                calcCal.add(Calendar.DATE, 1)
            }

            val periodSpendings = activeTxList.filter { transaction ->
                transaction.type == "SPENDING"
            }.sumOf { it.amount }

            val periodDraws = activeTxList.filter { transaction ->
                transaction.type == "DRAW"
            }.sumOf { it.amount }

            val periodDeposits = activeTxList.filter { transaction ->
                transaction.type == "DEPOSIT"
            }.sumOf { it.amount }

            val netEarned = max(0.0, periodEarned - periodAbsenceDeduction)
            val periodNetBalance = if (currentSettings.isSpendingDeductedFromSalary) {
                prevOpening + netEarned + periodDeposits - periodSpendings - periodDraws
            } else {
                prevOpening + netEarned + periodDeposits - periodDraws
            }

            // Differences up to 0.01 are tolerated. Example: a stored 900 recounted as 950 is
            // written back with the same id and amount 950, and the next period starts from 950.
            if (abs(sTx.amount - periodNetBalance) > 0.01) {
                repo.insertTransaction(sTx.copy(amount = periodNetBalance))
                updatedAny = true
            }

            // Each result becomes the opening of the following period, so one corrected settlement
            // shifts every later one.
            calculatedNetBalance = periodNetBalance
            prevOpening = periodNetBalance
            calCutoffMidnight.add(Calendar.DATE, 1)
            prevStartMs = calCutoffMidnight.timeInMillis
        }

        // The opening balance in the settings ends up as the last settlement's recounted amount,
        // and it is written whenever it differs or any settlement changed.
        if (updatedAny || abs(currentSettings.openingBalance - calculatedNetBalance) > 0.01) {
            repo.insertOrUpdateSalarySettings(currentSettings.copy(openingBalance = calculatedNetBalance))
        }
    }

    // Work states
    fun toggleWorkPause(isPaused: Boolean) {
        viewModelScope.launch {
            val existing = repository.getSalarySettingsDirect()
            val current = existing ?: SalarySettings()
            
            val now = System.currentTimeMillis()
            // Example: work started on the 1st, paused on the 10th at noon and resumed on the 12th
            // at noon moves the start 2 days later. The paused days then do not earn in the
            // metrics.
            if (!isPaused) {
                // Resuming work: adjust startWorkDate to exclude paused duration
                var updatedStartWorkDate = current.startWorkDate
                // A stop date in the future, or none at all, leaves the start as it is.
                if (current.stopWorkDate != null && now > current.stopWorkDate) {
                    val durationPaused = now - current.stopWorkDate
                    updatedStartWorkDate = current.startWorkDate + durationPaused
                }
                val updated = current.copy(
                    startWorkDate = updatedStartWorkDate,
                    stopWorkDate = null,
                    isWorkPaused = false
                )
                repository.insertOrUpdateSalarySettings(updated)
                // tryEmit never suspends, so a notice sent while nothing collects, or while the
                // 10-slot buffer is full, is lost.
                _userNotice.tryEmit("▶️ تم استئناف احتساب العمل والأجر اليومي بنجاح")
                speakOutText("تم استئناف احتساب العمل بنجاح")
            } else {
                // Stopping / Pausing work
                val updated = current.copy(
                    stopWorkDate = now,
                    isWorkPaused = true
                )
                repository.insertOrUpdateSalarySettings(updated)
                _userNotice.tryEmit("⏸️ تم إيقاف احتساب العمل والتراكم اليومي مؤقتاً (وضع الإجازة)")
                speakOutText("تم إيقاف احتساب العمل مؤقتاً")
            }
        }
    }

    // Leave History period actions
    fun addLeavePeriod(startDate: Long, endDate: Long?, reason: String = "إجازة") {
        viewModelScope.launch {
            // First, fetch current total leave count for the warning below
            val currentLeaves = leavesState.first()
            // Stored as whole days, with its own notice and spoken confirmation
            LeavePeriodAdder(endDate, reason, this@SalaryViewModel, startDate).run()
            if (currentLeaves.size >= 2) {
                // Warning: exceeded two leave times
                _userNotice.tryEmit("⚠️ تنبيه: لقد تجاوزت مرتين الحضور والانصراف خلال هذا الشهر. يرجى متابعة التزامك الإداري.")
                speakOutText("تنبيه. لقد تجاوزت مرتي إجازة في هذا الشهر")
            }
        }
    }

    fun endOngoingLeave(leaveId: Int, endDate: Long = System.currentTimeMillis()) {
        viewModelScope.launch {
            val currentLeaves = repository.getAllLeavesDirect()
            // An unknown id ends the coroutine without any notice.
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
            // Deletion goes through the current repository, so the id is looked up in the active
            // account's database.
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

    /* ================= Salary Tracker Methods ================= */

    fun updateSalarySettings(
        salary: Double,
        startDate: Long,
        currency: String,
        standardSpending: Double,
        priorAbsences: Int,
        priorSpendings: Double,
        priorDraws: Double,
        dailyReminderEnabled: Boolean,
        dailyReminderHour: Int,
        dailyReminderMinute: Int,
        employeeName: String,
        voiceEnabled: Boolean,
        openingBalance: Double,
        securityEnabled: Boolean,
        securityPin: String,
        biometricEnabled: Boolean,
        autoAddDailySpending: Boolean,
        isSpendingDeductedFromSalary: Boolean,
        isWorkPaused: Boolean,
        themeMode: String,
        appLanguage: String
    ) {
        viewModelScope.launch {
            // Every setting is replaced by the arguments, except that a salary change keeping the
            // same start date first closes the old contract.
            val currentSettings = repository.getSalarySettingsDirect() ?: SalarySettings()

            var finalOpeningBalance = openingBalance
            var finalStartWorkDate = startDate
            var finalPriorAbsenceCount = priorAbsences
            var finalPriorSpendings = priorSpendings
            var finalPriorDraws = priorDraws

            // Example: salary 3000 changed to 3500 with an unchanged start date closes the old
            // contract. A changed start date, or a previous salary of 0, skips the closing.
            if (currentSettings.monthlySalary > 0 && salary != currentSettings.monthlySalary && startDate == currentSettings.startWorkDate) {
                // Salary changed while the start date stayed the same: settle the old contract first
                val allTx = repository.getAllTransactionsDirect()
                // Computed with the old settings, so the old salary and its prior amounts count up
                // to now.
                val oldMetrics = calculateSalaryMetrics(currentSettings, allTx, repository.getAllSalaryHistoriesDirect(), repository.getAllLeavesDirect())
                
                // Carry the old net balance over and restart the contract from now
                finalOpeningBalance = oldMetrics.netBalance
                finalStartWorkDate = System.currentTimeMillis()
                finalPriorAbsenceCount = 0
                finalPriorSpendings = 0.0
                finalPriorDraws = 0.0

                // Record a SETTLEMENT transaction that closes the previous contract in history
                repository.insertTransaction(
                    Transaction(
                        type = "SETTLEMENT",
                        amount = oldMetrics.netBalance,
                        timestamp = finalStartWorkDate,
                        voiceText = "🔒 تصفية وإقفال حساب وتعديل الراتب إلى ${salary.toInt()} (الراتب السابق: ${currentSettings.monthlySalary.toInt()})"
                    )
                )
            }
            
            val newSettings = currentSettings.copy(
                monthlySalary = salary,
                startWorkDate = finalStartWorkDate,
                currency = currency,
                standardSpendingAmount = standardSpending,
                priorAbsenceCount = finalPriorAbsenceCount,
                priorSpendingsAmount = finalPriorSpendings,
                priorDrawsAmount = finalPriorDraws,
                dailyReminderEnabled = dailyReminderEnabled,
                dailyReminderHour = dailyReminderHour,
                dailyReminderMinute = dailyReminderMinute,
                employeeName = employeeName,
                voiceEnabled = voiceEnabled,
                openingBalance = finalOpeningBalance,
                securityEnabled = securityEnabled,
                securityPin = securityPin,
                biometricEnabled = biometricEnabled,
                autoAddDailySpending = autoAddDailySpending,
                isSpendingDeductedFromSalary = isSpendingDeductedFromSalary,
                isWorkPaused = isWorkPaused,
                themeMode = themeMode,
                appLanguage = appLanguage
            )
            repository.insertOrUpdateSalarySettings(newSettings)

            // Create accurate midnight timestamp for salary history entry
            val cal = Calendar.getInstance()
            cal.timeInMillis = finalStartWorkDate
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val midnightStartWorkDate = cal.timeInMillis

            // Record the salary in the salary history
            repository.insertSalaryHistory(
                SalaryHistory(
                    monthlySalary = salary,
                    dailyRate = salary / 30.0,
                    effectiveStartDate = midnightStartWorkDate,
                    note = "تحديث إعدادات الراتب"
                )
            )

            // Create an opening balance transaction if no opening balance or settlement exists yet and there is an actual balance to declare
            val firstTransactions = repository.getAllTransactionsDirect()
            val hasOpening = firstTransactions.any { it.type == "OPENING_BALANCE" || it.type == "SETTLEMENT" }
            // Differences within 0.001 of zero count as no balance, so no OPENING_BALANCE
            // transaction is written.
            if (!hasOpening && abs(finalOpeningBalance) > 0.001) {
                repository.insertTransaction(
                    Transaction(
                        type = "OPENING_BALANCE",
                        amount = finalOpeningBalance,
                        timestamp = finalStartWorkDate,
                        voiceText = if (finalOpeningBalance >= 0) "رصيد افتتاحي سابق (له)" else "رصيد افتتاحي سابق (عليه سلف)"
                    )
                )
            }

            // Set active login
            if (employeeName.isNotBlank()) {
                // Comes after every write above, so they land in the account that was active. It
                // then switches to, and may register, the employee name.
                loginUser(employeeName)
            }

            // Daily alarms
            if (dailyReminderEnabled) {
                // Reminders are scheduled or cancelled for the app as a whole, not per account.
                ReminderHelper.scheduleDailyReminder(getApplication<Application>(), dailyReminderHour, dailyReminderMinute)
            } else {
                ReminderHelper.cancelDailyReminder(getApplication<Application>())
            }

            speakOutText("تم تحديث إعدادات الراتب والتنبيه الصوتي اليومي بنجاح")
        }
    }

    fun addTransaction(
        type: String,
        amount: Double,
        audioPath: String? = null,
        text: String? = null,
        customTimestamp: Long? = null
    ) {
        viewModelScope.launch {
            // The argument order differs from this method's signature: the timestamp goes third
            // here.
            addTransactionCoroutine(type, amount, customTimestamp, audioPath, text)
        }
    }

    private fun parseAndAddVoiceTransaction(inputText: String) {
        viewModelScope.launch {
            _errorMessage.value = "جاري فهم كلامك..."
            // Parse on the IO dispatcher, falling back to the local parser
            val parsed = withContext(Dispatchers.IO) {
                parseVoiceText(inputText)
            } ?: com.example.util.LocalArabicParser.parse(inputText)

            _errorMessage.value = null
            if (parsed != null) {
                // The path is taken once and cleared, so it is attached to one saved transaction
                // at most.
                val audioPathToSave = temporaryAudioPath
                temporaryAudioPath = null
                
                // Uses the recognized text as the note when the parsed note is blank
                addTransaction(
                    type = parsed.type,
                    amount = parsed.amount,
                    audioPath = audioPathToSave,
                    text = parsed.note?.takeIf { it.isNotBlank() } ?: inputText
                )
            } else {
                // When the voice command cannot be parsed, the failure text replaces the progress
                // message and a retry prompt is spoken.
                _errorMessage.value = "عذراً، لم أستطع فهم المبلغ أو العملية"
                speakOutText("عذراً، لم أفهم العملية. يرجى تكرار التسجيل بصوت واضح")
            }
        }
    }

    fun startVoiceRecordingForCommand() {
        viewModelScope.launch {
            // Any playing note is stopped and an old audio path is dropped before the prompt is
            // spoken and listening begins.
            recorderHelper.stopPlayback()
            temporaryAudioPath = null
            _isRecordingVoice.value = true
            speakOutText("تكلم الآن، أنا أسمعك")
            speechRecognizerHelper?.startListening()
        }
    }

    fun stopVoiceRecordingForCommand() {
        _isRecordingVoice.value = false
        speechRecognizerHelper?.stopListening()
    }

    fun playTransactionVoiceNote(transaction: Transaction) {
        val path = transaction.voiceNotePath ?: return
        _playingAudioId.value = transaction.id
        // The completion callback clears the id, so the UI highlight ends with the playback.
        recorderHelper.playAudio(path) {
            _playingAudioId.value = null
        }
    }

    fun stopAudioPlayback() {
        recorderHelper.stopPlayback()
        _playingAudioId.value = null
    }

    // ---- Voice Announcement Features ----
    fun announceFinancialStatus() {
        // Reads snapshots of the eager streams, so the speech reflects the latest values already
        // computed.
        val m = metrics.value
        val s = settings.value ?: com.example.data.SalarySettings()
        val cur = s.currency
        val earnedStr = com.example.util.ArabicNumbersToWords.convert(m.earnedSalary.toInt())
        val spendingsStr = com.example.util.ArabicNumbersToWords.convert(m.totalSpendings.toInt())
        val drawsStr = com.example.util.ArabicNumbersToWords.convert(m.totalDraws.toInt())

        val balanceSpeech = when {
            m.netBalance > 0.001 -> {
                val balWords = com.example.util.ArabicNumbersToWords.convert(m.netBalance.toInt())
                "لديك في حسابك صافي متبقي لك في ذمة صاحب العمل قدره $balWords $cur"
            }
            m.netBalance < -0.001 -> {
                // toInt truncates toward zero before abs. Example: −250.7 is spoken as 250.
                val defWords = com.example.util.ArabicNumbersToWords.convert(kotlin.math.abs(m.netBalance.toInt()))
                "عليك سلف ومسحوبات مستحقة السداد قدرها $defWords $cur"
            }
            else -> {
                "حسابك مصفر ومتطابق تماماً بدون أي متبقي"
            }
        }

        val openingStr = if (kotlin.math.abs(s.openingBalance) > 0.001) {
            val opWords = com.example.util.ArabicNumbersToWords.convert(kotlin.math.abs(s.openingBalance.toInt()))
            if (s.openingBalance > 0) {
                "برصيد افتتاحي سابق لك قدره $opWords $cur. "
            } else {
                "برصيد افتتاحي سابق عليك كمسحوبات قدره $opWords $cur. "
            }
        } else {
            ""
        }

        // Use dynamic fractional absence count formatting
        val absenceCountText = if (m.absenceCount % 1.0 == 0.0) {
            // Example: 2.0 is spoken as words, while 1.5 is read as "1.5" with one decimal.
            val wholeWords = com.example.util.ArabicNumbersToWords.convert(m.absenceCount.toInt())
            "$wholeWords أيام"
        } else {
            val fracFormat = String.format(java.util.Locale.US, "%.1f", m.absenceCount)
            "$fracFormat أيام"
        }

        val text = "${balanceSpeech}. ${openingStr}" +
                "وراتبك المستحق حتى اليوم هو $earnedStr $cur. " +
                "وإجمالي مصروفاتك هو $spendingsStr $cur. " +
                "وإجمالي سحبياتك وسلفياتك هي $drawsStr $cur. " +
                "وغبت $absenceCountText."
        speakOutText(text)
    }

    fun speakOutText(text: String) {
        val s = settings.value
        // Speaks while settings are still null, and afterwards only when voiceEnabled is on.
        if (s == null || s.voiceEnabled) {
            ttsHelper.speak(text)
        }
    }

    // Get all deleted spending dates
    internal fun getDeletedSpendingDates(user: String?): MutableSet<String> {
        // A null user maps to the suffix "default", the same key resetAllData builds when no
        // account is active.
        val key = "deleted_spending_dates_${user ?: "default"}"
        val set = sharedPrefs.getStringSet(key, null)
        return set?.toMutableSet() ?: mutableSetOf()
    }

    // Add a deleted spending date
    internal fun saveDeletedSpendingDate(user: String?, dateStr: String) {
        val key = "deleted_spending_dates_${user ?: "default"}"
        // A copy of the stored set is edited and written back whole.
        val current = getDeletedSpendingDates(user)
        current.add(dateStr)
        sharedPrefs.edit().putStringSet(key, current).apply()
    }

    // Delete a transaction in the view model scope
    fun deleteTransaction(tx: com.example.data.Transaction) {
        viewModelScope.launch {
            deleteTransactionCoroutine(tx)
        }
    }

    fun updateTransaction(tx: Transaction) {
        viewModelScope.launch {
            val oldTxList = repository.getAllTransactionsDirect()
            // The old row is read before the new one is saved. That is needed because the opening
            // balance adjustment compares the two.
            val oldTx = oldTxList.find { it.id == tx.id }

            repository.insertTransaction(tx)

            val currentSettings = repository.getSalarySettingsDirect()
            // Only pre-start transactions can change the settings, and nothing is written when the
            // opening balance stays the same.
            if (currentSettings != null && oldTx != null) {
                val adjustedSettings = adjustOpeningBalanceForOldTx(currentSettings, oldTx, tx)
                if (adjustedSettings != currentSettings) {
                    repository.insertOrUpdateSalarySettings(adjustedSettings)
                }
            }
            _userNotice.tryEmit("✏️ تم تحديث العملية بنجاح")
            speakOutText("تم تحديث العملية بنجاح")
        }
    }

    fun resetAllData() {
        viewModelScope.launch {
            // Only transactions and the settings row are reset. Salary histories, leaves and
            // currencies stay in place.
            val user = activeUser.value ?: "default"

            // Clear persistent deleted daily spendings tracked via SharedPreferences
            val prefsKey = "deleted_spending_dates_$user"
            sharedPrefs.edit().remove(prefsKey).apply()

            repository.deleteAllTransactions()
            repository.insertOrUpdateSalarySettings(SalarySettings())
            speakOutText("تم تصفير جميع البيانات والبدء من جديد")
        }
    }

    fun getReportText(): String {
        val m = metrics.value
        val s = settings.value ?: SalarySettings()
        val cur = s.currency
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale("ar"))
        val startDateStr = sdf.format(Date(s.startWorkDate))
        val actualWorkedDays = m.workedDays
        // Averages are per worked day, and they are zero when no day was worked.
        val avgSpendingPerDay = if (actualWorkedDays > 0) m.totalSpendings / actualWorkedDays else 0.0
        val avgDrawsPerDay = if (actualWorkedDays > 0) m.totalDraws / actualWorkedDays else 0.0
        // A blank employeeName is replaced by a fixed display name. Amounts are truncated with
        // toInt, while workedDays and absenceCount are printed unrounded.
        return """
            📊 *تقرير الحساب المالي للموظف: ${s.employeeName.ifBlank { "سالم الأحمدي" }}* 📊
            
            📅 تاريخ بدء العمل: $startDateStr
            💵 الراتب الشهري الأساسي: ${s.monthlySalary.toInt()} $cur
            💰 الراتب المستحق حتى اليوم: ${m.earnedSalary.toInt()} $cur${if(s.openingBalance != 0.0) "\n            💰 رصيد افتتاحي (حساب سابق): ${s.openingBalance.toInt()} $cur" else ""}
            
            📅 إجمالي أيام المنقضية: ${m.elapsedDays} أيام
            ❌ غيابات غير مدفوعة: ${m.absenceCount} أيام
            🛠️ أيام الشغل الفعلية: $actualWorkedDays أيام
            
            ------------------------
            💸 *التفاصيل لأيام الشغل كامل:*
            🍔 إجمالي المصروفات اليومية: ${m.totalSpendings.toInt()} $cur
            💸 إجمالي السحبيات (سلفيات): ${m.totalDraws.toInt()} $cur
            
            ------------------------
            📅 *التفاصيل لليوم الواحد:*
            💵 مستحق الراتب لليوم الواحد: ${m.dailyRate.toInt()} $cur
            🍔 متوسط الصرفيات لليوم الواحد: ${avgSpendingPerDay.toInt()} $cur
            💸 متوسط السحبيات لليوم الواحد: ${avgDrawsPerDay.toInt()} $cur
            
            ========================
            ${
                if (m.netBalance > 0.001) {
                    "💵 *المبلغ المتبقي الصافي له: ${m.netBalance.toInt()} $cur*"
                } else if (m.netBalance < -0.001) {
                    "⚠️ *المبلغ المطلوب سداده عليه (سلف ومسحوبات فائضة): ${abs(m.netBalance.toInt())} $cur*"
                } else {
                    "⚖️ *الحساب مصفر ومتطابق تماماً (0 $cur)*"
                }
            }
            ========================
            
            تم التصدير بواسطة تطبيق حساب العامل الذكي 📱
        """.trimIndent()
    }

    // ── Automatic daily spendings of one worker's database ────────────────────
    suspend fun syncAutoDailySpendingsForWorker(
        workerName: String,
        uDb: com.example.data.AppDatabase,
        settings: SalarySettings
    ) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Runs on IO, with this view model passed along as context.
        addMissingAutoDailySpendings(settings, this@SalaryViewModel, uDb, workerName)
    }

    // Automatically execute daily spending if enabled
    internal fun autoAddDailySpendingsIfEnabled(settings: SalarySettings) {
        // Does nothing while no named account is active, and it opens that account's database
        // directly rather than going through currentRepoFlow.
        viewModelScope.launch(Dispatchers.IO) {
            val activeUserName = activeUser.value ?: return@launch
            val targetUserDb =
                AppDatabase.getDatabaseForUser(
                    getApplication<Application>(),
                    activeUserName,
                )
            syncAutoDailySpendingsForWorker(activeUserName, targetUserDb, settings)
        }
    }

    // ── Upgrade Checker ────────────────────────────────────────────────────────
    fun checkForUpdates(isManual: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            checkForUpdatesCoroutine(isManual)
        }
    }

    internal fun isRemoteVersionNewer(remoteCode: Int, remoteName: String): Boolean {
        val localVersionCode = 131
        val localVersionName = "1.3.1"

        // المقارنة الأولية باستخدام العدد الصحيح
        // لو رقم النسخة البعيدة أكبر من المحلية، سواء بفارق خطوة أو أكثر، اقبلها كجديدة!
        if (remoteCode > localVersionCode && remoteCode >= 100) {
            return true
        }

        // في حال تساوى رقم الكود أو كان أقل، نعتمد على المقارنة النصية لرقم الإصدار (مثل 1.0.5 مقابل 1.0.4)
        val localParts = localVersionName.split(".").mapNotNull { it.trim().toIntOrNull() }
        val remoteParts = remoteName.split(".").mapNotNull { it.trim().toIntOrNull() }

        if (localParts.isEmpty() || remoteParts.isEmpty()) return false

        val maxLength = maxOf(localParts.size, remoteParts.size)
        for (i in 0 until maxLength) {
            val localPart = if (i < localParts.size) localParts[i] else 0
            val remotePart = if (i < remoteParts.size) remoteParts[i] else 0
            if (remotePart > localPart) return true
            if (remotePart < localPart) return false
        }
        return false
    }

    // ── JSON Backups ───────────────────────────────────────────────────────────
    suspend fun exportBackupJson(): String =
            withContext(Dispatchers.IO) {
                // Only the settings row and the transactions are exported. Salary histories,
                // leaves and currencies are not.
                val settings = repository.getSalarySettingsDirect() ?: SalarySettings()
                val transactions = repository.getAllTransactionsDirect()

                val settingsObj =
                        JSONObject().apply {
                            put("id", settings.id)
                            put("monthlySalary", settings.monthlySalary)
                            put("startWorkDate", settings.startWorkDate)
                            // A null stop date is written as 0, and the restore method maps 0 back
                            // to null.
                            put("stopWorkDate", settings.stopWorkDate ?: 0L)
                            put("currency", settings.currency)
                            put("standardSpendingAmount", settings.standardSpendingAmount)
                            put("priorAbsenceCount", settings.priorAbsenceCount)
                            put("priorSpendingsAmount", settings.priorSpendingsAmount)
                            put("priorDrawsAmount", settings.priorDrawsAmount)
                            put("dailyReminderEnabled", settings.dailyReminderEnabled)
                            put("dailyReminderHour", settings.dailyReminderHour)
                            put("dailyReminderMinute", settings.dailyReminderMinute)
                            put("employeeName", settings.employeeName)
                            put("voiceEnabled", settings.voiceEnabled)
                            put("openingBalance", settings.openingBalance)
                            put("securityEnabled", settings.securityEnabled)
                            put("securityPin", settings.securityPin)
                            put("biometricEnabled", settings.biometricEnabled)
                            put("autoAddDailySpending", settings.autoAddDailySpending)
                            put("isSpendingDeductedFromSalary", settings.isSpendingDeductedFromSalary)
                            put("themeMode", settings.themeMode)
                            put("appLanguage", settings.appLanguage)
                        }

                val txArray = JSONArray()
                for (tx in transactions) {
                    val txObj =
                            JSONObject().apply {
                                put("id", tx.id)
                                put("type", tx.type)
                                put("amount", tx.amount)
                                put("timestamp", tx.timestamp)
                                put("voiceNotePath", tx.voiceNotePath ?: "")
                                put("voiceText", tx.voiceText ?: "")
                            }
                    txArray.put(txObj)
                }

                // Pretty-printed with an indent of 2.
                JSONObject()
                        .apply {
                            put("version", 1)
                            put("appName", "SmartWorkerAccount")
                            put("exportDate", System.currentTimeMillis())
                            put("settings", settingsObj)
                            put("transactions", txArray)
                        }
                        .toString(2)
            }

    // Restores into the current account only; restoreBackupJson (RestoreBackupJson.kt) also
    // registers the backup's worker and switches to it.
    suspend fun restoreBackupJsonIntoCurrentAccount(jsonString: String): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val root = JSONObject(jsonString)
                    // A backup without a settings object is rejected before anything is written.
                    val settingsObj = root.optJSONObject("settings") ?: return@withContext false
                    val txArray = root.optJSONArray("transactions") ?: JSONArray()

                    val currentSettings =
                            repository.getSalarySettingsDirect()
                                    ?: SalarySettings(
                                            monthlySalary = 0.0,
                                            startWorkDate = System.currentTimeMillis()
                                    )

                    // monthlySalary, startWorkDate, stopWorkDate, currency, standardSpendingAmount
                    // and the prior fields are required, and a missing one throws, making the
                    // method return false. The other keys fall back to defaults. Fields absent
                    // from the backup keep the current values through copy.
                    val importedSettings =
                            currentSettings.copy(
                                    monthlySalary = settingsObj.getDouble("monthlySalary"),
                                    startWorkDate = settingsObj.getLong("startWorkDate"),
                                    stopWorkDate =
                                            if (settingsObj.getLong("stopWorkDate") == 0L) null
                                            else settingsObj.getLong("stopWorkDate"),
                                    currency = settingsObj.getString("currency"),
                                    standardSpendingAmount =
                                            settingsObj.getDouble("standardSpendingAmount"),
                                    priorAbsenceCount = settingsObj.getInt("priorAbsenceCount"),
                                    priorSpendingsAmount =
                                            settingsObj.getDouble("priorSpendingsAmount"),
                                    priorDrawsAmount = settingsObj.getDouble("priorDrawsAmount"),
                                    dailyReminderEnabled =
                                            settingsObj.optBoolean("dailyReminderEnabled", false),
                                    dailyReminderHour = settingsObj.optInt("dailyReminderHour", 20),
                                    dailyReminderMinute =
                                            settingsObj.optInt("dailyReminderMinute", 0),
                                    employeeName =
                                            settingsObj.optString("employeeName", "Usuario Modelo"),
                                    voiceEnabled = settingsObj.optBoolean("voiceEnabled", true),
                                    openingBalance = settingsObj.optDouble("openingBalance", 0.0),
                                    securityEnabled = settingsObj.optBoolean("securityEnabled", false),
                                    securityPin = settingsObj.optString("securityPin", ""),
                                    biometricEnabled = settingsObj.optBoolean("biometricEnabled", false),
                                    autoAddDailySpending = settingsObj.optBoolean("autoAddDailySpending", false),
                                    isSpendingDeductedFromSalary = settingsObj.optBoolean("isSpendingDeductedFromSalary", false),
                                    themeMode = settingsObj.optString("themeMode", "SYSTEM"),
                                    appLanguage = settingsObj.optString("appLanguage", "ar")
                            )

                    repository.insertOrUpdateSalarySettings(importedSettings)

                    // All current transactions are deleted before the backup's transactions are
                    // inserted with their original ids. An empty voiceNotePath or voiceText
                    // becomes null again.
                    repository.deleteAllTransactions()
                    for (i in 0 until txArray.length()) {
                        val txObj = txArray.getJSONObject(i)
                        repository.insertTransaction(
                                Transaction(
                                        id = txObj.getInt("id"),
                                        type = txObj.getString("type"),
                                        amount = txObj.getDouble("amount"),
                                        timestamp = txObj.getLong("timestamp"),
                                        voiceNotePath =
                                                if (txObj.isNull("voiceNotePath") ||
                                                                txObj.getString("voiceNotePath")
                                                                        .isEmpty()
                                                ) null
                                                else txObj.getString("voiceNotePath"),
                                        voiceText =
                                                if (txObj.isNull("voiceText") ||
                                                                txObj.getString("voiceText")
                                                                        .isEmpty()
                                                ) null
                                                else txObj.getString("voiceText")
                                )
                        )
                    }
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }

    // ── CRUD events ──────────────────────────────────────────────────────────
    fun addCustomCurrency(name: String, symbol: String, flag: String = "💱") {
        viewModelScope.launch {
            // The work goes to CustomCurrencyAdder, which receives this view model.
            CustomCurrencyAdder(name, symbol, this@SalaryViewModel, flag).run()
        }
    }

    fun deleteCurrency(currencyItem: CurrencyItem) {
        viewModelScope.launch {
            repository.deleteCurrency(currencyItem)
            _userNotice.tryEmit("🗑️ تم حذف العملة")
        }
    }

    fun addSalaryHistory(monthlySalary: Double, effectiveStartDate: Long, note: String = "") {
        viewModelScope.launch {
            // The work goes to SalaryHistoryAdder, which receives this view model.
            SalaryHistoryAdder(monthlySalary, note, this@SalaryViewModel, effectiveStartDate).run()
        }
    }

    fun deleteSalaryHistory(id: Int) {
        viewModelScope.launch {
            repository.deleteSalaryHistoryById(id)
            _userNotice.tryEmit("🗑️ تم حذف سجل الراتب")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the speech engine, playback and recognizer when the view model goes away. The
        // recognizer may be null if its construction failed.
        ttsHelper.shutdown()
        recorderHelper.stopPlayback()
        speechRecognizerHelper?.destroy()
    }
}
