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
import com.example.util.SpeechRecognizerHelper
import com.example.util.VoiceRecorderHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

class SalaryViewModel(application: Application) : AndroidViewModel(application) {

    private val sharedPrefs = application.getSharedPreferences("salary_app_prefs", Context.MODE_PRIVATE)

    // Security prefs & state
    private val securityPrefs = application.getSharedPreferences("app_security_prefs", Context.MODE_PRIVATE)
    /**
     * Read once at construction. Later changes go through this flow, not back through the prefs.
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
    private val activeUser = MutableStateFlow<String?>(null)

    val registeredUsers = MutableStateFlow<List<String>>(emptyList())
    
    val alwaysOpenDefaultAccount = MutableStateFlow(sharedPrefs.getBoolean("always_open_default_account", false))

    val defaultAccountName = MutableStateFlow<String?>(sharedPrefs.getString("default_account_name", null))

    // Repository of the current active user
    private val currentRepoFlow = MutableStateFlow<SalaryRepository?>(
        run {
            val users = sharedPrefs.getStringSet("registered_users", emptySet()) ?: emptySet()
            val alwaysOpen = sharedPrefs.getBoolean("always_open_default_account", false)
            val user = if (users.size == 1) {
                users.firstOrNull() ?: sharedPrefs.getString("active_user", null)
            } else if (users.size > 1 && alwaysOpen) {
                sharedPrefs.getString("default_account_name", null) ?: sharedPrefs.getString("active_user", null)
            } else {
                null
            }
            getRepoForUser(user)
        }
    )

    // TTS and Audio helpers
    private val ttsHelper = ArabicTtsHelper(application)
    private val recorderHelper = VoiceRecorderHelper(application)

    // Streams of the active user's tables, switched whenever the repository changes
    val settings: StateFlow<SalarySettings?> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allSettings ?: flowOf<SalarySettings?>(null)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val transactions: StateFlow<List<Transaction>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allTransactions ?: flowOf<List<Transaction>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val currenciesState: StateFlow<List<CurrencyItem>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allCurrencies ?: flowOf<List<CurrencyItem>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val salaryHistoriesState: StateFlow<List<SalaryHistory>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allSalaryHistories ?: flowOf<List<SalaryHistory>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val leavesState: StateFlow<List<LeaveRecord>> = currentRepoFlow.flatMapLatest { repo ->
        repo?.allLeaves ?: flowOf<List<LeaveRecord>>(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // UI Hub & Interaction state
    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()
    
    private val _isRecordingVoice = MutableStateFlow(false)
    val isRecordingVoice: StateFlow<Boolean> = _isRecordingVoice.asStateFlow()

    private val _isPlayingAudioId = MutableStateFlow<Int?>(null)
    val isPlayingAudioId: StateFlow<Int?> = _isPlayingAudioId.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Buffer of 10 lets up to 10 notices queue for a slow collector without the sender suspending.
     * With no collector, notices are not kept.
     */
    private val _userNotice = MutableSharedFlow<String>(extraBufferCapacity = 10)
    val userNotice: SharedFlow<String> = _userNotice.asSharedFlow()

    private val _updateInfo = MutableStateFlow(UpdateInfo())
    val updateInfo: StateFlow<UpdateInfo> = _updateInfo.asStateFlow()

    private val _speechInputText = MutableStateFlow("")
    val speechInputText: StateFlow<String> = _speechInputText.asStateFlow()
    
    private var temporaryAudioPath: String? = null
    private var isCheckingAutoSpendings = false

    // Startup logic
    init {
        // Copied because the set returned by getStringSet must not be modified in place. The copy
        // is what gets edited and written back.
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
        activeUser.value = targetStartupUser
        // Sorted so the list order does not depend on the set's iteration order.
        registeredUsers.value = usersSet.toList().sorted()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.seedDefaultCurrenciesIfEmpty()

                // 1. Ensure a settings row exists
                val current = repository.getSalarySettingsDirect()
                // A new row always gets id 1, owned by the startup user, else the last active
                // name, else an empty name.
                if (current == null) {
                    val defaultSettings = SalarySettings(
                        id = 1,
                        employeeName = targetStartupUser ?: initialActive ?: ""
                    )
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
                    loginUser(existingName)
                }

                // 2. Migrate/set up the single global security preferences
                if (!securityPrefs.contains("security_enabled")) {
                    // Try active user first, then search all registered users
                    if (current != null && current.securityEnabled && current.securityPin.isNotBlank()) {
                        updateAppSecurity(true, current.securityPin, current.biometricEnabled)
                        Log.d("SalaryViewModel", "Migrated legacy PIN from active worker to global app security.")
                    } else {
                        // The first user with an enabled, non-blank PIN wins. Set iteration order
                        // decides which one that is.
                        for (uName in usersSet) {
                            // Caught per user so one unreadable database does not stop the search
                            // through the rest.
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
     * Must stay below metrics, since initializers and init blocks run in textual order and this
     * block reads metrics.
     */
    init {
        // React to every settings change
        viewModelScope.launch {
            settings.collect { s ->
                if (s != null) {
                    // Passes metrics as it stands at this moment, which may not yet include the
                    // change in s.
                    checkAndAutoLoadInsights(s, metrics.value)
                }
            }
        }
    }

    /**
     * A constructor failure leaves this null so the view model still builds. Voice input then has
     * no helper.
     */
    private var speechRecognizerHelper: SpeechRecognizerHelper? = try {
        SpeechRecognizerHelper(
            context = application,
            onResult = { res -> handleSpeechResult(res) },
            onError = { err -> handleSpeechError(err) },
            onListeningChanged = { isL -> handleListeningChanged(isL) }
        )
    } catch (e: Exception) {
        Log.e("SalaryViewModel", "Failed to initialize SpeechRecognizerHelper", e)
        null
    }

    private val autoAddMutex = Mutex()

}
