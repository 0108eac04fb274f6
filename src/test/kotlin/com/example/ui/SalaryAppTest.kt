package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.FreshViewModelFactory
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.util.AppLanguage
import com.example.util.LanguageStrings
import com.example.viewmodel.SalaryViewModel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SalaryAppTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val s = LanguageStrings(AppLanguage.ARABIC)
    private val vm get() = ViewModelProvider(compose.activity)[SalaryViewModel::class.java]

    @After
    fun close() = AppDatabase.closeDatabase()

    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the dashboard list to the node with that text, once it is there. */
    private fun feed(text: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun register(name: String = "سالم") {
        compose.onNodeWithText(s.employeeNameLabel).performTextInput(name)
        compose.onNodeWithText(s.monthlySalaryLabel).performTextInput("30000")
        compose.onNodeWithText(s.saveBtn).performScrollTo().performClick()
        waitText("${s.welcomeGreeting} $name")
    }

    @Test
    fun registerOpensDashboardWithName() {
        register("سالم")
        compose.onNodeWithText(s.netBalanceTitle).assertExists()
    }

    @Test
    fun switchAccountListsWorkerAndReopensIt() {
        register("سالم")
        feed("تبديل الحساب / تسجيل الخروج")
        compose.onNodeWithText("تبديل الحساب / تسجيل الخروج").performClick()
        compose.onNodeWithText("سالم").assertExists()
        compose.onNodeWithText("فتح الحساب").performClick()
        waitText("${s.welcomeGreeting} سالم")
    }

    @Test
    fun addedSpendingShowsInFeedAndCard() {
        register()
        compose.onNodeWithText(s.addSpending).performClick()
        compose.onNodeWithText("المبلغ").performTextInput("500")
        compose.onNodeWithText("حفظ").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(s.totalSpendingsTitle) and hasText("500 ريال يمني")).fetchSemanticsNodes().isNotEmpty()
        }
        feed("صرفة: 500 ريال يمني")
    }

    @Test
    fun editThenDeleteTransaction() {
        register()
        compose.runOnUiThread { vm.addTransaction("DRAW", 300.0) }
        feed("سحبية: 300 ريال يمني")
        compose.onNodeWithText("سحبية: 300 ريال يمني").performSemanticsAction(SemanticsActions.OnClick) // a notice may cover it
        compose.onNodeWithText("المبلغ").performTextReplacement("450")
        compose.onNodeWithText("حفظ التعديل").performClick()
        feed("سحبية: 450 ريال يمني")
        compose.onNodeWithText("سحبية: 450 ريال يمني").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("حذف العملية").performClick()
        feed(s.noTransactionsYet)
    }

    @Test
    fun wrongPinKeepsLockRightPinOpens() {
        compose.runOnUiThread { vm.updateAppSecurity(true, "1234", false) }
        compose.onNodeWithText("رمز القفل PIN").performTextInput("9999")
        compose.onNodeWithText("فتح القفل").performClick()
        compose.onNodeWithText("رمز القفل غير صحيح، حاول مرة أخرى").assertExists()
        compose.onNodeWithText(s.employeeNameLabel).assertDoesNotExist()
        compose.onNodeWithText("رمز القفل PIN").performTextInput("1234")
        compose.onNodeWithText("فتح القفل").performClick()
        compose.onNodeWithText(s.employeeNameLabel).assertExists()
    }
}
