package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.util.ArabicTtsHelper
import com.example.util.SpeechRecognizerHelper
import com.example.util.VoiceRecorderHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

class SalaryViewModel(
    application: Application,
    private val repository: ArabicSalaryRepository
) : AndroidViewModel(application) {

    private val context = application.applicationContext
    val sharedPrefs: SharedPreferences = context.getSharedPreferences("SalarySharedPrefs", Context.MODE_PRIVATE)

    private val ttsHelper = ArabicTtsHelper(context)
    private val recorderHelper = VoiceRecorderHelper(context)
    private var speechRecognizerHelper: SpeechRecognizerHelper? = null

    private val settings: StateFlow<SalarySettings?> = repository.settings.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        com.example.data.SalarySettings()
    )

    private val metrics: StateFlow<SalaryMetrics> = repository.metrics.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        SalaryMetrics()
    )

    // ---- Voice Command Support States ----
    private val _isRecordingVoice = MutableStateFlow(false)

    private val _isPlayingAudioId = MutableStateFlow<Int?>(null)

    private val _errorMessage = MutableStateFlow<String?>(null)

    // Path of the recorded voice note, kept until the parsed transaction is saved
    private var temporaryAudioPath: String? = null

    private fun parseAndAddVoiceTransaction(inputText: String) {
        viewModelScope.launch {
            // The error field doubles as a progress message and is cleared once parsing ends.
            _errorMessage.value = "جاري فهم كلامك..."
            // Parse on the IO dispatcher, falling back to the local parser
            val parsed = withContext(Dispatchers.IO) {
                parseVoiceText(inputText)
            } ?: com.example.util.LocalArabicParser.parse(inputText)

            _errorMessage.value = null
            if (parsed != null) {
                // The path is taken and cleared before saving, so one recording is attached to at
                // most one transaction.
                val audioPathToSave = temporaryAudioPath
                temporaryAudioPath = null
                
                // Uses the recognized text as the note when the parsed note is blank
                addTransaction(
                    type = parsed.type,
                    amount = parsed.amount,
                    voiceNotePath = audioPathToSave,
                    note = parsed.note?.takeIf { it.isNotBlank() } ?: inputText
                )
            } else {
                _errorMessage.value = "عذراً، لم أستطع فهم المبلغ أو العملية"
                speakOutText("عذراً، لم أفهم العملية. يرجى تكرار التسجيل بصوت واضح")
            }
        }
    }

    fun startVoiceRecordingForCommand() {
        viewModelScope.launch {
            // Playback is stopped and any earlier path dropped, so a new command never inherits an
            // older recording.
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
        _isPlayingAudioId.value = transaction.id
        // The playing id is cleared only when the playback callback runs or stopAudioPlayback is
        // called.
        recorderHelper.playAudio(path) {
            _isPlayingAudioId.value = null
        }
    }

    fun stopAudioPlayback() {
        recorderHelper.stopPlayback()
        _isPlayingAudioId.value = null
    }

    // ---- Voice Announcement Features ----
    fun announceFinancialStatus() {
        val m = metrics.value
        val s = settings.value ?: com.example.data.SalarySettings()
        val cur = s.currency
        // Amounts are truncated toward zero before conversion, so 1500.75 is spoken as 1500.
        val earnedStr = com.example.util.ArabicNumbersToWords.convert(m.earnedSalary.toInt())
        val spendingsStr = com.example.util.ArabicNumbersToWords.convert(m.totalSpendings.toInt())
        val drawsStr = com.example.util.ArabicNumbersToWords.convert(m.totalDraws.toInt())

        val balanceSpeech = when {
            // Balances within 0.001 of zero count as settled, so float residue is not read out as
            // a tiny credit or debt.
            m.netBalance > 0.001 -> {
                val balWords = com.example.util.ArabicNumbersToWords.convert(m.netBalance.toInt())
                "لديك في حسابك صافي متبقي لك في ذمة صاحب العمل قدره $balWords $cur"
            }
            m.netBalance < -0.001 -> {
                // The value is truncated before abs, so -12.7 is spoken as twelve.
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
            // Whole counts such as 3.0 are spoken as words. Fractional counts go to the numeric
            // branch below.
            val wholeWords = com.example.util.ArabicNumbersToWords.convert(m.absenceCount.toInt())
            "$wholeWords أيام"
        } else {
            // Locale.US keeps the decimal point as '.', so 2.5 days reads "2.5" on any device
            // locale.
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
        // Speech is on unless loaded settings say otherwise.
        if (s == null || s.voiceEnabled) {
            ttsHelper.speak(text)
        }
    }

    // 1. Get all deleted spending dates
    internal fun getDeletedSpendingDates(user: String?): MutableSet<String> {
        // A null user shares the "default" key. saveDeletedSpendingDate builds the same key, so
        // both must keep this format.
        val key = "deleted_spending_dates_${user ?: "default"}"
        val set = sharedPrefs.getStringSet(key, null)
        // The set from getStringSet must not be modified, so it is copied. Callers get a fresh
        // mutable set, or an empty one when nothing is stored.
        return set?.toMutableSet() ?: mutableSetOf()
    }

    // 2. Add a deleted spending date
    internal fun saveDeletedSpendingDate(user: String?, dateStr: String) {
        val key = "deleted_spending_dates_${user ?: "default"}"
        val current = getDeletedSpendingDates(user)
        current.add(dateStr)
        // A new set instance is written back, so the change is stored and the cached original
        // stays unmodified.
        sharedPrefs.edit().putStringSet(key, current).apply()
    }

    // 3. Delete a transaction in the view model scope
    fun deleteTransaction(tx: com.example.data.Transaction) {
        viewModelScope.launch {
            removeTransaction(tx)
        }
    }
}
