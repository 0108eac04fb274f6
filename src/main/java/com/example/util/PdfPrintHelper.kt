/*
 * Builds right-to-left Arabic HTML account statements and prints them through an offscreen WebView
 * and the Android PrintManager. printSalaryReport fixes a report range, then rolls all activity
 * before that range into one opening balance. It walks the range day by day to total pay,
 * spendings, draws, absences and settlement resets, then renders either a day-by-day ledger or a
 * flat list of one transaction type, and closes with a net row. printWorkerBalancesReport only
 * lays out balances its caller has already computed. Both build the whole page in a StringBuilder
 * and print only after the WebView reports the page loaded.
 */
package com.example.util

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.data.LeaveRecord
import com.example.data.SalaryHistory
import com.example.data.SalarySettings
import com.example.data.Transaction
import com.example.viewmodel.SalaryMetrics
import com.example.viewmodel.WorkerBalanceItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no fields. Each call creates its own date formatters and Calendar instances, so one
 * report's state does not leak into the next call.
 */
object PdfPrintHelper {

    /**
     * Compares year and day-of-year in the device's default time zone, so two instants an hour
     * apart on either side of local midnight count as different days. The ledger uses it to find
     * the first day of a salary history entry and the last day of a leave.
     */
    private fun isSameDay(ms1: Long, ms2: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = ms1 }
        val c2 = Calendar.getInstance().apply { timeInMillis = ms2 }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Returns the HTML for one balance cell. Above +0.001 it is a green span with the credit
     * label, below -0.001 a red span with the debit label, and in between a grey zero. In
     * END_OF_REPORT mode every call returns a dash, so per-row balances are hidden and only the
     * net row shows a figure. Amounts are truncated toward zero by toInt and grouped with the
     * Arabic locale's separators: 12345.7 prints as the grouped form of 12345.
     */
    private fun formatBalanceHtml(balance: Double, currency: String, balanceDisplayMode: String): String {
        if (balanceDisplayMode == "END_OF_REPORT") return "-"
        return when {
            // The 0.001 band absorbs floating-point residue from summing fractional daily rates,
            // so a balance of 0.0000001 prints as zero rather than as a tiny credit.
            balance > 0.001 -> {
                val formatted = String.format(Locale("ar"), "%,d", balance.toInt())
                "<span style=\"color: #047857; font-weight: bold; white-space: nowrap;\">له: $formatted $currency</span>"
            }
            balance < -0.001 -> {
                // Only the magnitude is printed; the sign is carried by the label and the red
                // colour.
                val formatted = String.format(Locale("ar"), "%,d", kotlin.math.abs(balance.toInt()))
                "<span style=\"color: #b91c1c; font-weight: bold; white-space: nowrap;\">عليه: $formatted $currency</span>"
            }
            else -> "<span style=\"color: #64748b; font-weight: bold; white-space: nowrap;\">0 $currency</span>"
        }
    }

    /**
     * Computes and prints one worker's statement. The date bounds default to the work start date
     * and to now. A transactionTypeFilter of ALL gives the full day-by-day ledger with pay
     * accruals, leave rows and month footers. DEPOSIT, SPENDING, ABSENCE, DRAW or SETTLEMENT give
     * a flat list of matching rows. The method returns once the print work is queued on the UI
     * thread. onSuccess runs later, after the print job is handed over, and does not run when
     * context is not an Activity.
     */
    fun printSalaryReport(
        context: Context,
        settings: SalarySettings,
        transactions: List<Transaction>,
        metrics: SalaryMetrics,
        startDateFilter: Long? = null,
        endDateFilter: Long? = null,
        showTotalSummary: Boolean = true,
        balanceDisplayMode: String = "AFTER_EACH_TX",
        transactionTypeFilter: String = "ALL",
        salaryHistories: List<SalaryHistory> = emptyList(),
        leaves: List<LeaveRecord> = emptyList(),
        onSuccess: (() -> Unit)? = null
    ) {
        // The issue timestamp for the header. The formatters are local to the call because
        // SimpleDateFormat keeps mutable state and is not thread-safe.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale("ar"))
        val currentDateStr = dateFormat.format(Date())
        val dateFormatSimple = SimpleDateFormat("yyyy/MM/dd", Locale("ar"))
        val startWorkDateStr = dateFormatSimple.format(Date(settings.startWorkDate))
        // A blank currency setting falls back to a fixed label, so amounts never print without a
        // unit.
        val currency = settings.currency.ifBlank { "ريال" }

        // Report period bounds
        val nowMillis = System.currentTimeMillis()
        // Range start is local midnight of the start filter, or of the work start date when no
        // filter is given. Later comparisons use this normalised value, so a filter taken at 15:30
        // still includes that morning's transactions.
        val calStart = Calendar.getInstance().apply {
            timeInMillis = startDateFilter ?: settings.startWorkDate
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // With an end filter, the range ends at 23:59:59.999 of that day, so the whole last day is
        // included. Without one, it ends at the current instant, so transactions stamped later
        // than now fall outside the range.
        val calEnd = Calendar.getInstance().apply {
            if (endDateFilter != null) {
                timeInMillis = endDateFilter
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            } else {
                timeInMillis = nowMillis
            }
        }

        // Midnight of the range's last day bounds both day loops, which compare midnights. The
        // loops therefore still visit the end day when calEnd is mid-day.
        val calLastDay = Calendar.getInstance().apply {
            timeInMillis = calEnd.timeInMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val lastReportDayMidnight = calLastDay.timeInMillis

        // Fallback daily rate from settings: a monthly salary of 3000 gives 100 per day, and a
        // non-positive salary uses the fixed 5000. It feeds the header, the prior absence count
        // and the flat-list absence rows. The day loops prefer a salary history rate whenever one
        // applies to the day.
        val baseDailyRate = if (settings.monthlySalary > 0) {
            settings.monthlySalary / 30.0
        } else {
            5000.0
        }

        // Filter transactions within the range AND matching transactionTypeFilter
        val filteredTransactions = transactions.filter { tx ->
            val inRange = tx.timestamp in calStart.timeInMillis..calEnd.timeInMillis
            // SETTLEMENT also admits OPENING_BALANCE rows, since both replace the balance
            // outright. Any value not listed here, ALL included, admits every type.
            val matchesType = when (transactionTypeFilter) {
                "DEPOSIT" -> tx.type == "DEPOSIT"
                "SPENDING" -> tx.type == "SPENDING"
                "ABSENCE" -> tx.type == "ABSENCE"
                "DRAW" -> tx.type == "DRAW"
                "SETTLEMENT" -> tx.type == "OPENING_BALANCE" || tx.type == "SETTLEMENT"
                else -> true
            }
            // A row is kept when it lies in the inclusive range and matches the type. The sort
            // that follows orders rows by timestamp. On equal timestamps it puts SETTLEMENT after
            // other types, so a settlement replaces the balance only after same-instant rows have
            // been applied.
            inRange && matchesType
        }.sortedWith(compareBy(
            { it.timestamp },
            { if (it.type == "SETTLEMENT") 1 else 0 }
        ))

        // The title is chosen by filter value. An unrecognised value gets the comprehensive title,
        // which matches the filter's admit-all fallback.
        val reportTitle = when (transactionTypeFilter) {
            "DEPOSIT" -> "كشف الإيداعات والدفعات للحساب"
            "SPENDING" -> "كشف الصرفيات والمصروفات اليومية"
            "ABSENCE" -> "كشف سجل الغيابات وخصم الساعات"
            "DRAW" -> "كشف السحبيات والسلف المالية"
            "SETTLEMENT" -> "كشف التصفيات الأسبوعية والأرصدة"
            else -> "كشف حساب مالي شامل"
        }

        // The period text is built from the raw filter values, not the normalised bounds. With
        // neither filter set, a fixed text describes the full history up to today.
        val periodTitle = if (startDateFilter != null && endDateFilter != null) {
            val start = dateFormatSimple.format(Date(startDateFilter))
            val end = dateFormatSimple.format(Date(endDateFilter))
            "من $start إلى $end"
        } else if (startDateFilter != null) {
            val start = dateFormatSimple.format(Date(startDateFilter))
            "من $start"
        } else if (endDateFilter != null) {
            val end = dateFormatSimple.format(Date(endDateFilter))
            "حتى $end"
        } else {
            "كشف شامل من بداية التسجيل حتى اليوم"
        }

        // The first OPENING_BALANCE transaction found, if any, replaces both the opening amount
        // and the start instant taken from settings. All of its type are searched, not just those
        // in range.
        val openingBalanceTx = transactions.find { it.type == "OPENING_BALANCE" }
        val initialOpeningBalanceValue = openingBalanceTx?.amount ?: settings.openingBalance
        val initialStartWorkDateValue = openingBalanceTx?.timestamp ?: settings.startWorkDate

        // When the range begins at or before the opening point, the opening amount is used as it
        // is. Otherwise the balance is rolled forward to the range start. It rolls from the last
        // settlement before the range if one exists, or else from the opening amount plus the
        // prior totals kept in settings.
        val (calculatedOpeningBalance, calculatedEffectiveStartDate) = if (calStart.timeInMillis <= initialStartWorkDateValue) {
            Pair(initialOpeningBalanceValue, dateFormatSimple.format(Date(calStart.timeInMillis)))
        } else {
            // Only settlements strictly before the range start qualify, and the one with the
            // latest timestamp wins.
            val lastSettlement = transactions
                .filter { it.type == "SETTLEMENT" && it.timestamp < calStart.timeInMillis }
                .maxByOrNull { it.timestamp }

            // A settlement's amount is the balance it fixed, so it replaces the opening amount as
            // the base of the roll-forward.
            val baseOpening = lastSettlement?.amount ?: initialOpeningBalanceValue

            // The roll-forward begins at midnight after the settlement's day, so neither that
            // day's later transactions nor that day's pay are counted here. For example, a
            // settlement on the 10th at 14:00 gives a tStart of the 11th at 00:00.
            val tStart = if (lastSettlement != null) {
                Calendar.getInstance().apply {
                    timeInMillis = lastSettlement.timestamp
                    add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
            } else {
                initialStartWorkDateValue
            }

            // Prior transactions lie in the half-open window from tStart up to the range start.
            // Balance-reset types are excluded, because baseOpening already holds their effect.
            val txsPrior = transactions.filter { tx ->
                tx.timestamp >= tStart &&
                        tx.timestamp < calStart.timeInMillis &&
                        tx.type != "SETTLEMENT" && tx.type != "OPENING_BALANCE"
            }

            // Prior totals kept in settings are added only when no settlement exists, since a
            // settlement already includes everything before it. The draws line below follows the
            // same rule.
            val spendsPrior = txsPrior.filter { it.type == "SPENDING" }.sumOf { it.amount } +
                    (if (lastSettlement == null) settings.priorSpendingsAmount else 0.0)
            val drawsPrior = txsPrior.filter { it.type == "DRAW" }.sumOf { it.amount } +
                    (if (lastSettlement == null) settings.priorDrawsAmount else 0.0)
            val depositsPrior = txsPrior.filter { it.type == "DEPOSIT" }.sumOf { it.amount }

            // Accumulate prior salary and absences dynamically (hourly rate base conversion)
            val priorAbsenceTxs = txsPrior.filter { it.type == "ABSENCE" }

            // Pay and absence deductions before the range are rebuilt day by day rather than read
            // from stored totals, so salary history changes and leaves are respected.
            var priorWorkedSalaryValue = 0.0
            var priorAbsenceDeductionValue = 0.0

            // The loop walks day midnights from tStart up to the range start. Each day adds its
            // rate to the worked salary and prices any absence that falls on it.
            val tCalRun = Calendar.getInstance().apply {
                timeInMillis = tStart
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Every calendar day from tStart up to, but not including, the range start accrues one
            // daily rate here, except leave days and days after the stop date, as in the in-range
            // aggregation below.
            while (tCalRun.timeInMillis < calStart.timeInMillis) {
                val runDateMidnight = tCalRun.timeInMillis

                // The applicable entry is the history with the latest effective start whose own
                // midnight is on or before this day. A history that starts at 17:00 therefore
                // applies from that day's midnight.
                val activeHist = salaryHistories
                    .filter { h ->
                        val hMid = Calendar.getInstance().apply {
                            timeInMillis = h.effectiveStartDate
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }.timeInMillis
                        hMid <= runDateMidnight
                    }
                    .maxByOrNull { it.effectiveStartDate }

                // A day with no applicable history uses the settings fallback, which is the same
                // formula as baseDailyRate.
                val runDailyRateLocal = activeHist?.dailyRate ?: if (settings.monthlySalary > 0) {
                    settings.monthlySalary / 30.0
                } else {
                    5000.0
                }

                // A midnight after the stop instant is a day after the stop day.
                if (!LeaveUtils.isDayInLeave(runDateMidnight, leaves) && (settings.stopWorkDate == null || runDateMidnight <= settings.stopWorkDate)) {
                    priorWorkedSalaryValue += runDailyRateLocal
                }

                // Match absence hours on this day
                val runDayAbsenceTxs = priorAbsenceTxs.filter { absTx ->
                    val absMid = Calendar.getInstance().apply {
                        timeInMillis = absTx.timestamp
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    // An absence matches by local calendar day, comparing its midnight to the
                    // loop's midnight.
                    absMid == runDateMidnight
                }

                for (absTx in runDayAbsenceTxs) {
                    // An amount of zero or less counts as 12 hours. Each hour costs a twelfth of
                    // the day's rate. At a rate of 120, a 3-hour absence deducts 30 and a
                    // zero-amount absence deducts the full 120.
                    val absHours = if (absTx.amount <= 0) 12.0 else absTx.amount
                    val runHourlyRate = runDailyRateLocal / 12.0
                    priorAbsenceDeductionValue += absHours * runHourlyRate
                }

                // Adding one to DAY_OF_YEAR moves by one calendar day and rolls into the next
                // month or year as needed.
                tCalRun.add(Calendar.DAY_OF_YEAR, 1)
            }

            // Absence count from settings applies only when no prior settlement exists
            if (lastSettlement == null && settings.priorAbsenceCount > 0) {
                // Absences counted in settings are charged as whole days at the base rate, since
                // count × 12 × (rate / 12) equals count × rate. Two counted absences at 100 per
                // day deduct 200.
                priorAbsenceDeductionValue += settings.priorAbsenceCount * 12.0 * (baseDailyRate / 12.0)
            }

            // Spendings reduce the opening only when settings deduct them from salary. Deposits
            // always add, and draws and absence deductions always subtract.
            val computedOpeningBalance = if (settings.isSpendingDeductedFromSalary) {
                baseOpening + priorWorkedSalaryValue + depositsPrior - spendsPrior - drawsPrior - priorAbsenceDeductionValue
            } else {
                baseOpening + priorWorkedSalaryValue + depositsPrior - drawsPrior - priorAbsenceDeductionValue
            }

            // Both branches label the opening row with the range start date, not the date of the
            // settlement or opening entry.
            Pair(computedOpeningBalance, dateFormatSimple.format(Date(calStart.timeInMillis)))
        }

        // Determine active employment range
        val workStartMidnight = Calendar.getInstance().apply {
            // The work start midnight, today's midnight and the end of the stop day bound which
            // days earn pay. Both the totals loop and the ledger use these bounds.
            timeInMillis = settings.startWorkDate
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // While no stop date is set, only days strictly before today accrue, so today's pay first
        // appears tomorrow.
        val currentMidnight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // The end of the stop day, so the stop day itself still accrues. A null value means the
        // worker is still working.
        val workStopDayEnd = settings.stopWorkDate?.let {
            Calendar.getInstance().apply {
                timeInMillis = it
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }.timeInMillis
        }

        // Iterate exact salary histories rate and calculate period aggregates explicitly
        var accrualDaysCountCumulative = 0
        // Range totals. Earned pay, deposits, spendings, draws and absence deductions feed the
        // summary box, the final row and the net balance. The day count shows in the summary
        // titles.
        var totalEarnedSalaryCumulative = 0.0
        var totalSpendings = 0.0
        var totalDraws = 0.0
        var totalDeposits = 0.0
        var totalAbsenceHoursCumulative = 0.0
        var totalAbsenceDeductionValueAmount = 0.0
        // A settlement in the range replaces the balance so far, as its ledger row does: this
        // moves the net from the sums so far to the settlement's amount.
        var settlementResetAdjustment = 0.0

        // Totals start at the later of the range start and the work start midnight, so no day
        // before work began is visited here.
        val calAgg = Calendar.getInstance().apply {
            timeInMillis = maxOf(calStart.timeInMillis, workStartMidnight)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Inclusive loop over day midnights up to and including the last report day.
        while (calAgg.timeInMillis <= lastReportDayMidnight) {
            val dayDateMidnight = calAgg.timeInMillis
            // Uses the same history lookup as the roll-forward, latest effective start on or
            // before this day.
            val mostRecentHist = salaryHistories
                .filter { h ->
                    val histDayMidnight = Calendar.getInstance().apply {
                        timeInMillis = h.effectiveStartDate
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    histDayMidnight <= dayDateMidnight
                }
                .maxByOrNull { it.effectiveStartDate }

            val runRateDaily = mostRecentHist?.dailyRate ?: if (settings.monthlySalary > 0) {
                settings.monthlySalary / 30.0
            } else {
                5000.0
            }

            // Dynamic leave overlap analysis
            val activeLeaveForAgg = LeaveUtils.isDayInLeave(dayDateMidnight, leaves)
            // A day earns pay when it is not on leave, is on or after work start, is not after the
            // stop day, and is before today unless a stop date exists. With a start on the 1st, no
            // stop date and today the 5th, days 1 to 4 accrue.
            val isActuallyWorking = !activeLeaveForAgg &&
                dayDateMidnight >= workStartMidnight &&
                (workStopDayEnd == null || dayDateMidnight <= workStopDayEnd) &&
                (dayDateMidnight < currentMidnight || settings.stopWorkDate != null)

            if (isActuallyWorking) {
                accrualDaysCountCumulative++
                totalEarnedSalaryCumulative += runRateDaily
            }

            // Each day rescans filteredTransactions by midnight, so the work grows with days ×
            // transactions. Because the type filter already applies, a DEPOSIT-only report sums
            // deposits alone here, while pay still accrues on every working day.
            val dayTxsList = filteredTransactions.filter { tx ->
                val txMidnight = Calendar.getInstance().apply {
                    timeInMillis = tx.timestamp
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                txMidnight == dayDateMidnight
            }

            // Transactions apply in sorted order, so a settlement sees every earlier same-day
            // amount and that day's pay. Example: opening 100, earned 300, draws 50 and a
            // settlement of 200 give an adjustment of 200 − 350 = −150. Another 60 earned
            // afterwards gives a net of 260, which is the settlement plus what followed. A later
            // settlement overwrites the adjustment against the new running sums.
            for (tx in dayTxsList) {
                when (tx.type) {
                    "DEPOSIT" -> totalDeposits += tx.amount
                    "SPENDING" -> totalSpendings += tx.amount
                    "ABSENCE" -> {
                        // Uses the same absence pricing as the roll-forward, at this day's history
                        // rate. The hours are also summed for the day count shown in the summary.
                        val absHrs = if (tx.amount <= 0) 12.0 else tx.amount
                        totalAbsenceHoursCumulative += absHrs
                        val runHourlyRate = runRateDaily / 12.0
                        totalAbsenceDeductionValueAmount += absHrs * runHourlyRate
                    }
                    "DRAW" -> totalDraws += tx.amount
                    "SETTLEMENT" -> settlementResetAdjustment = tx.amount - (calculatedOpeningBalance + totalEarnedSalaryCumulative + totalDeposits - totalDraws - totalAbsenceDeductionValueAmount -
                            (if (settings.isSpendingDeductedFromSalary) totalSpendings else 0.0))
                }
            }
            calAgg.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Absence hours shown as days at 12 hours each, so 18 hours show as 1.5. The Double is
        // printed unrounded.
        val totalAbsences = totalAbsenceHoursCumulative / 12.0

        // When the listed rows include an opening or settlement entry, that row sets the balance
        // itself. In that case the synthetic opening row and the opening amounts in the final row
        // are left out.
        val isContinuousMode = filteredTransactions.any { it.type == "OPENING_BALANCE" || it.type == "SETTLEMENT" }
        // The opening amount is folded into the final row's columns by sign: a credit goes into
        // earnings and a debit into draws. An opening of −250 adds 250 to the draws column and
        // nothing to earnings.
        val openingC = if (calculatedOpeningBalance > 0 && !isContinuousMode) calculatedOpeningBalance else 0.0
        val openingD = if (calculatedOpeningBalance < -0.001 && !isContinuousMode) kotlin.math.abs(calculatedOpeningBalance) else 0.0

        val periodTotalActualEarned = totalEarnedSalaryCumulative + openingC
        val periodTotalActualDraws = totalDraws + openingD

        // Net = opening + earned + deposits − draws − absence deductions (− spendings when
        // deducted) + the settlement adjustment. Example: opening 0, 20 days at 100, a deposit of
        // 300, draws of 500 and a 6-hour absence at 100 per day give 2000 + 300 − 500 − 50 = 1750.
        val netBalanceAmount = if (settings.isSpendingDeductedFromSalary) {
            calculatedOpeningBalance + totalEarnedSalaryCumulative + totalDeposits - totalSpendings - totalDraws - totalAbsenceDeductionValueAmount + settlementResetAdjustment
        } else {
            calculatedOpeningBalance + totalEarnedSalaryCumulative + totalDeposits - totalDraws - totalAbsenceDeductionValueAmount + settlementResetAdjustment
        }
        // A blank name falls back to a fixed placeholder. The name is HTML-encoded wherever it
        // enters the page.
        val workerName = settings.employeeName.ifBlank { "فلان الفلاني" }

        // The page is assembled in one builder in a fixed order: head and card, optional summary,
        // table header, opening row, body rows, final row, footer. Each later append depends on
        // the earlier ones having opened the table.
        val html = StringBuilder()
        // Header and employee card. The opening balance cell always uses AFTER_EACH_TX, so it
        // shows a figure even when row balances are hidden. trimIndent strips the template's
        // common indentation.
        html.append("""
                <!DOCTYPE html>
                <html dir="rtl" lang="ar">
                <head>
                    <meta charset="UTF-8">
                    <title>$reportTitle - ${TextUtils.htmlEncode(workerName)}</title>
                    <style>
                        @page {
                            size: A4;
                            margin: 6mm;
                        }
                        body {
                            font-family: 'Segoe UI', Tahoma, Arial, sans-serif;
                            color: #0f172a;
                            background-color: #ffffff;
                            margin: 0;
                            padding: 4px;
                            direction: rtl;
                            font-size: 10px;
                            line-height: 1.25;
                        }
                        .header-container {
                            border-bottom: 2px solid #059669;
                            padding-bottom: 4px;
                            margin-bottom: 8px;
                            display: flex;
                            justify-content: space-between;
                            align-items: center;
                        }
                        .app-title {
                            font-size: 16px;
                            font-weight: bold;
                            color: #059669;
                            margin: 0;
                        }
                        .report-subtitle {
                            font-size: 10px;
                            color: #475569;
                            margin: 2px 0 0 0;
                        }
                        .employee-card {
                            background-color: #f8fafc;
                            border: 1px solid #cbd5e1;
                            border-radius: 6px;
                            padding: 6px 10px;
                            margin-bottom: 8px;
                        }
                        .employee-name {
                            font-size: 14px;
                            font-weight: bold;
                            color: #0f172a;
                            margin: 0 0 4px 0;
                        }
                        .meta-grid {
                            display: grid;
                            grid-template-columns: repeat(4, 1fr);
                            gap: 6px;
                            font-size: 10px;
                        }
                        .meta-item {
                            background-color: #ffffff;
                            padding: 3px 6px;
                            border-radius: 4px;
                            border: 1px solid #e2e8f0;
                            text-align: center;
                        }
                        .meta-label {
                            color: #64748b;
                            display: block;
                            font-size: 8.5px;
                            margin-bottom: 1px;
                        }
                        .meta-value {
                            color: #0f172a;
                            font-weight: bold;
                        }

                        /* Accounting Calculation Summary Box */
                        .summary-box {
                            background-color: #ecfdf5;
                            border: 1.5px solid #059669;
                            border-radius: 6px;
                            padding: 6px 10px;
                            margin-bottom: 10px;
                            font-size: 10px;
                        }
                        .summary-title {
                            font-size: 11px;
                            font-weight: bold;
                            color: #047857;
                            margin-bottom: 4px;
                            border-bottom: 1px solid #a7f3d0;
                            padding-bottom: 3px;
                        }
                        .summary-grid {
                            display: grid;
                            grid-template-columns: repeat(4, 1fr);
                            gap: 6px;
                            margin-bottom: 4px;
                        }
                        .step-item {
                            background-color: #ffffff;
                            padding: 4px 6px;
                            border-radius: 4px;
                            border: 1px solid #d1fae5;
                            text-align: center;
                        }
                        .step-final-row {
                            background-color: #059669;
                            color: #ffffff;
                            padding: 5px 8px;
                            border-radius: 5px;
                            font-weight: bold;
                            font-size: 11px;
                            display: flex;
                            justify-content: space-between;
                            margin-top: 3px;
                        }

                        /* Compact Accounting Table */
                        table {
                            width: 100%;
                            border-collapse: collapse;
                            margin-bottom: 10px;
                            font-size: 9.5px;
                            page-break-inside: auto;
                        }
                        tr {
                            page-break-inside: avoid;
                            page-break-after: auto;
                        }
                        th {
                            padding: 5px 3px;
                            font-size: 9.5px;
                            font-weight: bold;
                            text-align: center;
                            border: 1px solid #475569;
                            background-color: #0f172a;
                            color: #ffffff;
                        }
                        td {
                            padding: 4px 3px;
                            border: 1px solid #cbd5e1;
                            font-size: 9.5px;
                            text-align: center;
                            vertical-align: middle;
                        }
                        tr:nth-child(even) {
                            background-color: #f8fafc;
                        }
                        
                        /* Footer signature */
                        .footer-container {
                            margin-top: 15px;
                            display: flex;
                            justify-content: space-between;
                            align-items: center;
                            font-size: 9.5px;
                            color: #64748b;
                            border-top: 1px solid #cbd5e1;
                            padding-top: 6px;
                            page-break-inside: avoid;
                        }

                        @media print {
                            body {
                                margin: 0;
                                -webkit-print-color-adjust: exact;
                            }
                        }
                    </style>
                </head>
                <body>
                    <div class="header-container">
                        <div>
                            <h1 class="app-title">$reportTitle 📋</h1>
                            <p class="report-subtitle">مستند مالي محدد للفترة: ($periodTitle)</p>
                        </div>
                        <div style="text-align: left; font-size: 9.5px; color: #64748b;">
                            تاريخ الإصدار: $currentDateStr
                        </div>
                    </div>

                    <div class="employee-card">
                        <div class="employee-name">الموظف / العامل: ${TextUtils.htmlEncode(workerName)}</div>
                        <div class="meta-grid">
                            <div class="meta-item">
                                <span class="meta-label">تاريخ بدء العمل</span>
                                <span class="meta-value">$startWorkDateStr</span>
                            </div>
                            <div class="meta-item">
                                <span class="meta-label">الراتب الشهري المحدد</span>
                                <span class="meta-value" style="color: #059669;">${settings.monthlySalary.toInt()} $currency</span>
                            </div>
                            <div class="meta-item">
                                <span class="meta-label">الأجر اليومي المستحق</span>
                                <span class="meta-value">${baseDailyRate.toInt()} $currency / يوم</span>
                            </div>
                            <div class="meta-item">
                                <span class="meta-label">الرصيد الافتتاحي</span>
                                <span class="meta-value">${formatBalanceHtml(calculatedOpeningBalance, currency, "AFTER_EACH_TX")}</span>
                            </div>
                        </div>
                    </div>
            """.trimIndent())

        // Financial Summary Step-by-Step box
        if (showTotalSummary) {
            // Summary colours and texts switch on the same ±0.001 band as formatBalanceHtml.
            val netBalanceLabelColor = if (netBalanceAmount > 0.001) "#059669" else if (netBalanceAmount < -0.001) "#dc2626" else "#475569"
            val netBalanceStatusText = if (netBalanceAmount > 0.001) {
                "💰 إجمالي الصافي المتبقي المستحق (له في ذمة صاحب العمل):"
            } else if (netBalanceAmount < -0.001) {
                "⚠️ إجمالي الصافي المطلوب والمتبقي (عليه سلف ومسحوبات فائضة):"
            } else {
                "⚖️ إجمالي الصافي النهائي (الحساب مصفر ومتطابق تماماً):"
            }
            // The net figure is formatted like formatBalanceHtml, with the same grouping and
            // truncation, but as plain text for the coloured final bar.
            val netBalanceFormattedStr = if (netBalanceAmount > 0.001) {
                val f = String.format(Locale("ar"), "%,d", netBalanceAmount.toInt())
                "له: $f $currency"
            } else if (netBalanceAmount < -0.001) {
                val f = String.format(Locale("ar"), "%,d", kotlin.math.abs(netBalanceAmount.toInt()))
                "عليه: $f $currency"
            } else {
                "0 $currency"
            }

            // The prior balance card appears only when the opening is more than 0.001 away from
            // zero. Its label, colour and sign follow the opening's direction.
            val openingCardHtml = if (kotlin.math.abs(calculatedOpeningBalance) > 0.001) {
                if (calculatedOpeningBalance > 0) {
                    val f = String.format(Locale("ar"), "%,d", calculatedOpeningBalance.toInt())
                    """
                        <div class="step-item" style="border-color: #a7f3d0; background-color: #f0fdf4; flex: 1; min-width: 75px;">
                            <span style="color: #047857; display: block; font-size: 8.5px; font-weight: bold;">رصيد سابق له (+)</span>
                            <span style="font-weight: bold; color: #047857;">+$f $currency</span>
                        </div>
                        """.trimIndent()
                } else {
                    val f = String.format(Locale("ar"), "%,d", kotlin.math.abs(calculatedOpeningBalance.toInt()))
                    """
                        <div class="step-item" style="border-color: #fecaca; background-color: #fef2f2; flex: 1; min-width: 75px;">
                            <span style="color: #b91c1c; display: block; font-size: 8.5px; font-weight: bold;">سلف وسحب سابق عليه (-)</span>
                            <span style="font-weight: bold; color: #b91c1c;">-$f $currency</span>
                        </div>
                        """.trimIndent()
                }
            } else {
                ""
            }

            // The box border and background switch on net >= 0, not on the 0.001 band. The cards
            // show spendings, draws, absence deductions and earned pay, with day counts from the
            // totals loop.
            html.append("""
                    <div class="summary-box" style="border-color: ${if (netBalanceAmount >= 0) "#059669" else "#dc2626"}; background-color: ${if (netBalanceAmount >= 0) "#ecfdf5" else "#fef2f2"};">
                        <div class="summary-title" style="color: ${if (netBalanceAmount >= 0) "#047857" else "#b91c1c"}; border-bottom-color: ${if (netBalanceAmount >= 0) "#a7f3d0" else "#fecaca"};">📊 الخلاصة المالية والتصفية للفترة الحالية ($accrualDaysCountCumulative يوم عمل):</div>
                        <div class="summary-grid" style="display: flex; flex-wrap: wrap; gap: 6px; margin-bottom: 4px;">
                            $openingCardHtml
                            <div class="step-item" style="flex: 1; min-width: 75px;">
                                <span style="color: #64748b; display: block; font-size: 8.5px;">إجمالي الصرفيات (-)</span>
                                <span style="font-weight: bold; color: #1d4ed8;">-${totalSpendings.toInt()} $currency</span>
                            </div>
                            <div class="step-item" style="flex: 1; min-width: 75px;">
                                <span style="color: #64748b; display: block; font-size: 8.5px;">إجمالي السحبيات (-)</span>
                                <span style="font-weight: bold; color: #b45309;">-${totalDraws.toInt()} $currency</span>
                            </div>
                            <div class="step-item" style="flex: 1; min-width: 75px;">
                                <span style="color: #64748b; display: block; font-size: 8.5px;">خصم الغياب (${totalAbsences} يوم) (-)</span>
                                <span style="font-weight: bold; color: #b91c1c;">-${totalAbsenceDeductionValueAmount.toInt()} $currency</span>
                            </div>
                            <div class="step-item" style="flex: 1; min-width: 75px;">
                                <span style="color: #64748b; display: block; font-size: 8.5px;">مستحق أجر العمل للفترة ($accrualDaysCountCumulative يوم) (+)</span>
                                <span style="font-weight: bold; color: #047857;">+${totalEarnedSalaryCumulative.toInt()} $currency</span>
                            </div>
                        </div>

                        <div class="step-final-row" style="background-color: $netBalanceLabelColor; color: #ffffff; padding: 6px 10px; border-radius: 5px; font-weight: bold; font-size: 11px; display: flex; justify-content: space-between; align-items: center; margin-top: 4px;">
                            <span>$netBalanceStatusText</span>
                            <span style="font-size: 13px;">$netBalanceFormattedStr</span>
                        </div>
                    </div>
                """.trimIndent())
        }

        // Ledger Table
        html.append("""
                <table style="width: 100%;">
                    <thead>
                        <tr>
                            <th style="width: 12%;">التاريخ</th>
                            <th style="width: 27%;">البيان / الملاحظة</th>
                            <th style="width: 12%; background-color: #1e40af; color: #ffffff;">الصرفيات (-)</th>
                            <th style="width: 12%; background-color: #d97706; color: #ffffff;">السحبيات (-)</th>
                            <th style="width: 12%; background-color: #b91c1c; color: #ffffff;">الغيابات (-)</th>
                            <th style="width: 12%; background-color: #047857; color: #ffffff;">المستحقات (+)</th>
                            <th style="width: 13%; background-color: #0f172a; color: #ffffff;">الرصيد المتبقي</th>
                        </tr>
                    </thead>
                    <tbody>""".trimIndent())

        // The ledger's running balance starts from the rolled-forward opening and changes row by
        // row. It is kept apart from netBalanceAmount, which the final row shows.
        var currentRunningBalance = calculatedOpeningBalance

        // The synthetic opening row is written when the opening is non-zero and no listed entry
        // resets the balance. A credit goes in the earnings column and a debit in the draws
        // column.
        if (calculatedOpeningBalance != 0.0 && !isContinuousMode) {
            val isCredit = calculatedOpeningBalance > 0
            val openLabel = if (isCredit) "رصيد سابق مترحل دائن (مستحق له)" else "رصيد سابق مترحل مدين (سلف ومسحوبات سابقة عليه)"
            val cColumn = if (isCredit) "<span style='color: #047857; font-weight: bold;'>+${calculatedOpeningBalance.toInt()} $currency</span>" else "-"
            val dColumn = if (!isCredit) "<span style='color: #b45309; font-weight: bold;'>${kotlin.math.abs(calculatedOpeningBalance.toInt())} $currency</span>" else "-"

            html.append("""
                    <tr style="background-color: #f1f5f9; font-weight: bold;">
                        <td>$calculatedEffectiveStartDate</td>
                        <td style="text-align: right; padding-right: 6px;">$openLabel</td>
                        <td>-</td>
                        <td>$dColumn</td>
                        <td>-</td>
                        <td>$cColumn</td>
                        <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, balanceDisplayMode)}</td>
                    </tr>
                """.trimIndent())
        }

        // Row date formats. The year-month key drives the monthly footers by changing once per
        // calendar month.
        val df = SimpleDateFormat("yyyy/MM/dd", Locale("ar"))
        val monthFormat = SimpleDateFormat("yyyy/MM", Locale("ar"))

        // ALL renders every day in the range with pay rows, leave rows, salary change rows and
        // month footers. Any other filter value takes the flat branch below.
        if (transactionTypeFilter == "ALL") {
            // regular day-by-day iteration and leave grouping rendering
            val oldestTxTimestamp = transactions.minOfOrNull { it.timestamp } ?: settings.startWorkDate
            // The ledger start is the earliest of work start, the oldest transaction and the
            // opening entry, so days with transactions before work start can be listed. calIter
            // still never starts before the range start.
            val workStartTimestamp = minOf(settings.startWorkDate, oldestTxTimestamp, openingBalanceTx?.timestamp ?: settings.startWorkDate)
            val btCalStart = Calendar.getInstance().apply {
                timeInMillis = workStartTimestamp
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val btStartTime = btCalStart.timeInMillis

            val calIter = Calendar.getInstance().apply {
                timeInMillis = maxOf(calStart.timeInMillis, btStartTime)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Month tracking: the key of the month being summed and its four totals, reset
            // whenever the key changes.
            var currentMonthHeader = ""
            var monthlySpendingsTotal = 0.0
            var monthlyDrawsTotal = 0.0
            var monthlyAbsencesTotal = 0.0
            var monthlyAccrualsTotal = 0.0

            // Holds the ids of leaves that already have a header row, so a leave spanning many
            // days gets a single header.
            val paintedLeavesSet = mutableSetOf<Any?>()

            // One pass per day midnight. A leave block without transactions moves calIter forward
            // several days at once.
            while (calIter.timeInMillis <= lastReportDayMidnight) {
                val runDayCurrentMidnight = calIter.timeInMillis
                val dateStr = df.format(Date(runDayCurrentMidnight))
                val dayMonth = monthFormat.format(Date(runDayCurrentMidnight))

                // Scan if active day is inside a leave record block
                val activeLeaveRec = LeaveUtils.findLeaveForDay(runDayCurrentMidnight, leaves)
                // A day inside a leave never earns pay. Its transaction rows are shaded and their
                // descriptions marked as during leave.
                val activeLeaveForDay = activeLeaveRec != null

                // Paint the leave header row once per leave record
                if (activeLeaveRec != null && !paintedLeavesSet.contains(activeLeaveRec.id)) {
                    // The id is recorded before rendering, so later days of the same leave skip
                    // this whole block.
                    paintedLeavesSet.add(activeLeaveRec.id)
                    val startRecMidnight = Calendar.getInstance().apply {
                        timeInMillis = activeLeaveRec.startDate
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis

                    // A closed leave ends at 23:59:59.999 of its end day, and an open-ended one
                    // runs to the range end.
                    val endRecMidnight = if (activeLeaveRec.endDate != null) {
                        Calendar.getInstance().apply {
                            timeInMillis = activeLeaveRec.endDate
                            set(Calendar.HOUR_OF_DAY, 23)
                            set(Calendar.MINUTE, 59)
                            set(Calendar.SECOND, 59)
                            set(Calendar.MILLISECOND, 999)
                        }.timeInMillis
                    } else {
                        calEnd.timeInMillis
                    }

                    // The leave's transaction window is clamped to the report range: from the
                    // later of range start and leave-start midnight, to the earlier of the range
                    // end and the leave end. With an open-ended leave, the end is the range end.
                    val effectiveStartLoop = maxOf(calStart.timeInMillis, startRecMidnight)
                    val effectiveEndLoop = minOf(calEnd.timeInMillis, endRecMidnight)
                    // Transactions inside the clamped window decide the layout. None gives one
                    // summary row for the whole leave; any gives a start row, after which the days
                    // render normally.
                    val leaveDayTransactions = filteredTransactions.filter { it.timestamp in effectiveStartLoop..effectiveEndLoop }

                    if (leaveDayTransactions.isEmpty()) {
                        val startFormatted = LeaveUtils.formatLeaveDate(activeLeaveRec.startDate)
                        val endFormatted = if (activeLeaveRec.endDate != null) LeaveUtils.formatLeaveDate(activeLeaveRec.endDate) else "مستمرة حتى الآن"
                        // The count receives only the leave record, so it does not depend on how
                        // much of the leave lies inside the report range.
                        val numDays = LeaveUtils.calculateLeaveDays(activeLeaveRec)
                        val reasonStr = if (activeLeaveRec.reason.isNotBlank()) "(${TextUtils.htmlEncode(activeLeaveRec.reason)})" else ""

                        html.append("""
                            <tr style="background-color: #f1f5f9; border-top: 1.5px solid #cbd5e1; border-bottom: 1.5px solid #cbd5e1; font-weight: bold;">
                                <td style="color: #475569; font-size: 8.5px;">$startFormatted إلى $endFormatted</td>
                                <td colspan="5" style="text-align: right; padding-right: 8px; color: #475569; font-size: 9.5px;">
                                    🏖️ فترة إجازة رسمية $reasonStr ($numDays يوم) - لا توجد مستحقات يومية أو مسحوبات
                                </td>
                                <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, balanceDisplayMode)}</td>
                            </tr>
                        """.trimIndent())

                        // Advance calendar time scanner over the whole leave block
                        calIter.timeInMillis = effectiveEndLoop
                        // Setting the scanner to the window end's midnight and adding one day
                        // resumes on the day after the leave. For an open leave this is past the
                        // last report day, which ends the loop. The continue skips the rest of
                        // this day, so the skipped days produce no salary change or month rows.
                        calIter.set(Calendar.HOUR_OF_DAY, 0)
                        calIter.set(Calendar.MINUTE, 0)
                        calIter.set(Calendar.SECOND, 0)
                        calIter.set(Calendar.MILLISECOND, 0)
                        calIter.add(Calendar.DAY_OF_YEAR, 1)
                        continue // Jump to next loop day
                    } else {
                        // Leave start row when the leave contains transactions
                        val startFormatted = LeaveUtils.formatLeaveDate(activeLeaveRec.startDate)
                        // This branch does not jump; control falls through and the leave's first
                        // day renders as a normal, non-earning day.
                        val endFormatted = if (activeLeaveRec.endDate != null) LeaveUtils.formatLeaveDate(activeLeaveRec.endDate) else "حتى الآن"
                        val reasonStr = if (activeLeaveRec.reason.isNotBlank()) "(${TextUtils.htmlEncode(activeLeaveRec.reason)})" else ""

                        html.append("""
                            <tr style="background-color: #f8fafc; border-top: 1.5px dashed #94a3b8; font-weight: bold;">
                                <td style="color: #64748b; font-size: 8.5px;">$startFormatted</td>
                                <td colspan="6" style="text-align: right; padding-right: 8px; color: #64748b; font-size: 9.5px;">
                                    🏖️ بداية فترة إجازة $reasonStr من $startFormatted إلى $endFormatted [الأجر اليومي والصرفيات التلقائية متوقفة]
                                </td>
                            </tr>
                        """.trimIndent())
                    }
                }

            // Insert Salary Update Alert Row if a new rate starts today
            val activeHistForDay = salaryHistories
                .filter { h ->
                    val histDayMidnight = Calendar.getInstance().apply {
                        timeInMillis = h.effectiveStartDate
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    histDayMidnight <= runDayCurrentMidnight
                }
                .maxByOrNull { h ->
                    h.effectiveStartDate
                }

            // The day rate for ledger rows is chosen the same way as in the totals loop: the
            // latest applicable history, otherwise the settings fallback.
            val localDailyRate = activeHistForDay?.dailyRate ?: if (settings.monthlySalary > 0) {
                settings.monthlySalary / 30.0
            } else {
                5000.0
            }

                // A salary change row appears on the local calendar day of the history's effective
                // start, before that day's month handling and transaction rows.
                if (activeHistForDay != null && isSameDay(runDayCurrentMidnight, activeHistForDay.effectiveStartDate)) {
                    val alertNote = if (activeHistForDay.note.isNotBlank()) " - ${TextUtils.htmlEncode(activeHistForDay.note)}" else ""
                    html.append("""
                        <tr style="background-color: #f0fdf4; border-top: 2px dashed #16a34a; border-bottom: 2px dashed #16a34a; font-weight: bold;">
                            <td colspan="7" style="text-align: center; color: #15803d; padding: 7px; font-size: 13px;">
                                📢 تم اعتماد/تحديث الراتب الشهري: ${activeHistForDay.monthlySalary.toInt()} $currency (الأجر اليومي: ${activeHistForDay.dailyRate.toInt()} $currency)$alertNote - ابتداءً من $dateStr
                            </td>
                        </tr>
                    """.trimIndent())
                }

            // A new month key first flushes the previous month's footer, which is skipped when all
            // four totals are zero, and then resets the totals. This footer prints the running
            // balance as a raw truncated number whatever the display mode.
            if (dayMonth != currentMonthHeader) {
                // Flush preceding month footer stats
                if (currentMonthHeader.isNotBlank() && (monthlySpendingsTotal > 0 || monthlyDrawsTotal > 0 || monthlyAbsencesTotal > 0 || monthlyAccrualsTotal > 0)) {
                    html.append("""
                        <tr style="background-color: #f0fdf4; border-top: 1.5px solid #059669; border-bottom: 1.5px solid #059669; font-weight: bold;">
                            <td colspan="2" style="text-align: right; color: #166534; padding: 5px;">📌 ملخص نهاية شهر (${currentMonthHeader}):</td>
                            <td style="color: #1d4ed8;">-${monthlySpendingsTotal.toInt()} $currency</td>
                            <td style="color: #b45309;">-${monthlyDrawsTotal.toInt()} $currency</td>
                            <td style="color: #b91c1c;">-${monthlyAbsencesTotal.toInt()} $currency</td>
                            <td style="color: #047857;">+${monthlyAccrualsTotal.toInt()} $currency</td>
                            <td style="color: #1e40af;">${currentRunningBalance.toInt()} $currency</td>
                        </tr>
                    """.trimIndent())
                }
                currentMonthHeader = dayMonth
                monthlySpendingsTotal = 0.0
                monthlyDrawsTotal = 0.0
                monthlyAbsencesTotal = 0.0
                monthlyAccrualsTotal = 0.0
            }

            // Same-day transactions, kept in their sorted order.
            val dayTransactions = filteredTransactions.filter { tx ->
                val txMidnight = Calendar.getInstance().apply {
                    timeInMillis = tx.timestamp
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                txMidnight == runDayCurrentMidnight
            }

            // Marks that today's pay has been placed on a row, so pay is added at most once per
            // day.
            var accrualRecordedToday = false
            // The same working-day rule as in the aggregation: days listed before the work-start
            // midnight (older transactions or opening entries) earn nothing.
            val isActuallyWorkingToday = !activeLeaveForDay &&
                runDayCurrentMidnight >= workStartMidnight &&
                (workStopDayEnd == null || runDayCurrentMidnight <= workStopDayEnd) &&
                (runDayCurrentMidnight < currentMidnight || settings.stopWorkDate != null)

            // A day without transactions gets a pay row only if it earns. Leave days, days after
            // the stop day and today (without a stop date) produce no row at all.
            if (dayTransactions.isEmpty()) {
                // No transactions on this calendar loop day
                if (isActuallyWorkingToday) {
                    currentRunningBalance += localDailyRate
                    monthlyAccrualsTotal += localDailyRate
                    
                    html.append("""
                        <tr>
                            <td>$dateStr</td>
                            <td style="text-align: right; padding-right: 6px; color: #334155;">أجر عمل يومي مستحق 💼</td>
                            <td>-</td>
                            <td>-</td>
                            <td>-</td>
                            <td><span style="color: #047857; font-weight: bold;">+${localDailyRate.toInt()} $currency</span></td>
                            <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, balanceDisplayMode)}</td>
                        </tr>
                    """.trimIndent())
                }
            } else {
                // The first spending, absence or draw row of a working day also carries that day's
                // pay in its earnings column. Deposit and opening rows leave the pay for a later
                // row or for the closing pay row.
                for (tx in dayTransactions) {
                    val voiceText = TextUtils.htmlEncode(tx.voiceText?.takeIf { it.isNotBlank() } ?: "")
                    var descText = ""
                    var sCol = "-"
                    var dCol = "-"
                    var aCol = "-"
                    var cCol = "-"

                    when (tx.type) {
                        "DEPOSIT" -> {
                            // Deposits add to the balance but to no monthly total, so they do not
                            // appear in month footers.
                            descText = if (activeLeaveForDay) "🏖️ أثناء الإجازة: ${if (voiceText.isNotBlank()) voiceText else "إيداع / دفعة للحساب"}" else (if (voiceText.isNotBlank()) voiceText else "إيداع / دفعة للحساب")
                            cCol = "<span style='color: #0284c7; font-weight: bold;'>+${tx.amount.toInt()} $currency</span>"
                            currentRunningBalance += tx.amount
                        }
                        "OPENING_BALANCE" -> {
                            // An opening entry replaces the running balance with its own amount,
                            // and zero counts as a credit.
                            val isC = tx.amount >= 0
                            descText = if (voiceText.isNotBlank()) voiceText
                                       else if (isC) "رصيد افتتاحي سابق دائن (له)"
                                       else "رصيد افتتاحي سابق مدين (سلف ومسحوبات عليه)"
                            if (isC) cCol = "<span style='color: #047857; font-weight: bold;'>+${tx.amount.toInt()} $currency</span>"
                            else dCol = "<span style='color: #b45309; font-weight: bold;'>${kotlin.math.abs(tx.amount.toInt())} $currency</span>"
                            currentRunningBalance = tx.amount
                        }
                        "SPENDING" -> {
                            descText = if (activeLeaveForDay) "🏖️ صرفة أثناء الإجازة/يوم السفر: ${if (voiceText.isNotBlank()) voiceText else "صرفة يومية (بدون أجر يومي)"}" else (if (voiceText.isNotBlank()) voiceText else "صرفة يومية")
                            sCol = "<span style='color: #1d4ed8; font-weight: bold;'>${tx.amount.toInt()} $currency</span>"
                            monthlySpendingsTotal += tx.amount
                            // Spending lowers the balance only when the settings deduct it, as in
                            // the net balance.
                            val spendingDeduction = if (settings.isSpendingDeductedFromSalary) tx.amount else 0.0

                            // Example at a rate of 100 with a spending of 30 and deduction on: the
                            // balance rises by 70, and the row shows +100 earned and 30 spent.
                            if (!accrualRecordedToday && isActuallyWorkingToday) {
                                currentRunningBalance += localDailyRate - spendingDeduction
                                monthlyAccrualsTotal += localDailyRate
                                cCol = "<span style='color: #047857; font-weight: bold;'>+${localDailyRate.toInt()} $currency</span>"
                                accrualRecordedToday = true
                            } else {
                                currentRunningBalance -= spendingDeduction
                            }
                        }
                        "ABSENCE" -> {
                            val absHrs = if (tx.amount <= 0) 12.0 else tx.amount
                            // Deducted at this day's rate: 4 hours at 120 per day cost 40.
                            val toDeduct = absHrs * (localDailyRate / 12.0)
                            // Twelve hours or more are labelled a full day; shorter spans get
                            // their text from AbsenceUtils.
                            val hoursDesc = when {
                                absHrs >= 12.0 -> "يوم كامل"
                                absHrs <= 0.0 -> "يوم كامل"
                                else -> AbsenceUtils.formatAbsenceHoursDescription(absHrs)
                            }
                            val absDesc = "خصم غياب ($hoursDesc)"
                            descText = if (voiceText.isNotBlank()) "$absDesc - $voiceText" else absDesc
                            aCol = "<span style='color: #b91c1c; font-weight: bold;'>-${toDeduct.toInt()} $currency</span>"
                            monthlyAbsencesTotal += toDeduct

                            if (!accrualRecordedToday && isActuallyWorkingToday) {
                                currentRunningBalance += localDailyRate - toDeduct
                                monthlyAccrualsTotal += localDailyRate
                                cCol = "<span style='color: #047857; font-weight: bold;'>+${localDailyRate.toInt()} $currency</span>"
                                accrualRecordedToday = true
                            } else {
                                currentRunningBalance -= toDeduct
                            }
                        }
                        "DRAW" -> {
                            descText = if (activeLeaveForDay) "🏖️ سحبية/حوالة أثناء الإجازة: ${if (voiceText.isNotBlank()) voiceText else "سحبية / سلفة"}" else (if (voiceText.isNotBlank()) voiceText else "سحبية / سلفة")
                            dCol = "<span style='color: #b45309; font-weight: bold;'>${tx.amount.toInt()} $currency</span>"
                            monthlyDrawsTotal += tx.amount

                            // A draw always lowers the balance, whatever the spending setting;
                            // combined with the day's pay, 100 earned and 40 drawn raise it by 60.
                            if (!accrualRecordedToday && isActuallyWorkingToday) {
                                currentRunningBalance += localDailyRate - tx.amount
                                monthlyAccrualsTotal += localDailyRate
                                cCol = "<span style='color: #047857; font-weight: bold;'>+${localDailyRate.toInt()} $currency</span>"
                                accrualRecordedToday = true
                            } else {
                                currentRunningBalance -= tx.amount
                            }
                        }
                        "SETTLEMENT" -> {
                            // A settlement replaces the running balance and claims the day's pay,
                            // so no pay row follows it that day. The totals loop likewise adds
                            // that day's pay before the settlement's adjustment absorbs it.
                            val isC = tx.amount >= 0
                            descText = if (voiceText.isNotBlank()) voiceText
                                       else if (isC) "🔒 تصفية وإقفال حساب وتدوير رصيد دائن (له)"
                                       else "🔒 تصفية وإقفال حساب وتدوير رصيد مدين (عليه)"
                            if (isC) cCol = "<span style='color: #6b21a8; font-weight: bold;'>تدوير له: +${tx.amount.toInt()} $currency</span>"
                            else dCol = "<span style='color: #b45309; font-weight: bold;'>تدوير عليه: ${kotlin.math.abs(tx.amount.toInt())} $currency</span>"
                            currentRunningBalance = tx.amount
                            accrualRecordedToday = true
                        }
                    }

                    // Rows on leave days get a grey shade and a right border.
                    val highlightRowStyle = if (activeLeaveForDay) "background-color: #f8fafc; border-right: 3px solid #94a3b8;" else ""

                    html.append("""
                        <tr style="$highlightRowStyle">
                            <td>$dateStr</td>
                            <td style="text-align: right; padding-right: 6px;">$descText</td>
                            <td>$sCol</td>
                            <td>$dCol</td>
                            <td>$aCol</td>
                            <td>$cCol</td>
                            <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, balanceDisplayMode)}</td>
                        </tr>
                    """.trimIndent())
                }

                // If no transaction recorded accrual, insert automatic daily accumulation row
                if (!accrualRecordedToday && isActuallyWorkingToday) {
                    // Pay not yet placed goes in its own row after the day's rows, for example on
                    // a day with only deposits.
                    currentRunningBalance += localDailyRate
                    monthlyAccrualsTotal += localDailyRate
                    
                    html.append("""
                        <tr>
                            <td>$dateStr</td>
                            <td style="text-align: right; padding-right: 6px; color: #334155;">أجر عمل يومي مستحق 💼</td>
                            <td>-</td>
                            <td>-</td>
                            <td>-</td>
                            <td><span style="color: #047857; font-weight: bold;">+${localDailyRate.toInt()} $currency</span></td>
                            <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, balanceDisplayMode)}</td>
                        </tr>
                    """.trimIndent())
                }
            }

                // Leave ending processing row
                val endedLeaveRec = activeLeaveRec?.takeIf { it.endDate != null && isSameDay(runDayCurrentMidnight, it.endDate) }
                // A closed leave gets an end row on its end day, after that day's rows. Leaves
                // skipped as a block jump past their end day and never reach this check.
                if (endedLeaveRec != null) {
                    html.append("""
                        <tr style="background-color: #f8fafc; border-bottom: 1.5px dashed #94a3b8; font-weight: bold;">
                            <td style="color: #64748b; font-size: 8.5px;">${LeaveUtils.formatLeaveDate(endedLeaveRec.endDate!!)}</td>
                            <td colspan="6" style="text-align: right; padding-right: 8px; color: #64748b; font-size: 9.5px;">
                                🏖️ نهاية فترة الإجازة - استئناف احتساب العمل والأجر اليومي
                            </td>
                        </tr>
                    """.trimIndent())
                }

                calIter.add(Calendar.DAY_OF_YEAR, 1)
            }

            // Flush terminal month footer stats
            if (currentMonthHeader.isNotBlank()) {
                // The last month's footer goes through formatBalanceHtml in AFTER_EACH_TX mode, so
                // it shows a balance even when row balances are hidden.
                if (monthlySpendingsTotal > 0 || monthlyDrawsTotal > 0 || monthlyAbsencesTotal > 0 || monthlyAccrualsTotal > 0) {
                    html.append("""
                        <tr style="background-color: #f0fdf4; border-top: 1.5px solid #059669; border-bottom: 1.5px solid #059669; font-weight: bold;">
                            <td colspan="2" style="text-align: right; color: #166534; padding: 5px;">📌 ملخص نهاية شهر (${currentMonthHeader}):</td>
                            <td style="color: #1d4ed8;">-${monthlySpendingsTotal.toInt()} $currency</td>
                            <td style="color: #b45309;">-${monthlyDrawsTotal.toInt()} $currency</td>
                            <td style="color: #b91c1c;">-${monthlyAbsencesTotal.toInt()} $currency</td>
                            <td style="color: #047857;">+${monthlyAccrualsTotal.toInt()} $currency</td>
                            <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, "AFTER_EACH_TX")}</td>
                        </tr>
                    """.trimIndent())
                }
            }
        } else {
            // Filtered type only: render row-by-row exactly with transactional balances
            for (tx in filteredTransactions) {
                // Flat rows carry no pay, leave or month rows. The balance moves from the opening
                // figure only by the listed amounts.
                val dateStr = df.format(Date(tx.timestamp))
                val voiceText = TextUtils.htmlEncode(tx.voiceText?.takeIf { it.isNotBlank() } ?: "")

                var descText = ""
                var sCol = "-"
                var dCol = "-"
                var aCol = "-"
                var cCol = "-"

                when (tx.type) {
                    "DEPOSIT" -> {
                        descText = if (voiceText.isNotBlank()) voiceText else "إيداع / دفعة للحساب"
                        cCol = "<span style='color: #0284c7; font-weight: bold;'>+${tx.amount.toInt()} $currency</span>"
                        currentRunningBalance += tx.amount
                    }
                    "SPENDING" -> {
                        descText = if (voiceText.isNotBlank()) voiceText else "صرفة يومية"
                        sCol = "<span style='color: #1d4ed8; font-weight: bold;'>${tx.amount.toInt()} $currency</span>"
                        // A spending row lowers the balance only when settings deduct spending.
                        currentRunningBalance -= if (settings.isSpendingDeductedFromSalary) tx.amount else 0.0
                    }
                    "ABSENCE" -> {
                        val absHrs = if (tx.amount <= 0) 12.0 else tx.amount
                        // Absences here are priced at baseDailyRate for every row, so salary
                        // history changes do not alter these figures.
                        val toDeduct = absHrs * (baseDailyRate / 12.0)
                        val hoursDesc = when {
                            absHrs >= 12.0 -> "يوم كامل"
                            absHrs <= 0.0 -> "يوم كامل"
                            else -> AbsenceUtils.formatAbsenceHoursDescription(absHrs)
                        }
                        val absDesc = "خصم غياب ($hoursDesc)"
                        descText = if (voiceText.isNotBlank()) "$absDesc - $voiceText" else absDesc
                        aCol = "<span style='color: #b91c1c; font-weight: bold;'>-${toDeduct.toInt()} $currency</span>"
                        currentRunningBalance -= toDeduct
                    }
                    "DRAW" -> {
                        descText = if (voiceText.isNotBlank()) voiceText else "سحبية / سلفة"
                        dCol = "<span style='color: #b45309; font-weight: bold;'>${tx.amount.toInt()} $currency</span>"
                        currentRunningBalance -= tx.amount
                    }
                    else -> {
                        // The remaining types replace the balance, as the ledger's reset rows do.
                        // This branch catches OPENING_BALANCE and SETTLEMENT, and any other type
                        // that an unrecognised filter value lets through.
                        val isC = tx.amount >= 0
                        val typeLabel = when(tx.type) {
                            "OPENING_BALANCE" -> if (isC) "رصيد افتتاحي سابق دائن (له)" else "رصيد افتتاحي سابق مدين (عليه)"
                            "SETTLEMENT" -> if (isC) "تصفية وتدوير رصيد دائن (له)" else "تصفية وتدوير رصيد مدين (عليه)"
                            else -> "تصفية / رصيد"
                        }
                        descText = if (voiceText.isNotBlank()) voiceText else typeLabel
                        if (isC) {
                            cCol = "<span style='color: #047857; font-weight: bold;'>+${tx.amount.toInt()} $currency</span>"
                        } else {
                            dCol = "<span style='color: #b45309; font-weight: bold;'>${kotlin.math.abs(tx.amount.toInt())} $currency</span>"
                        }
                        currentRunningBalance = tx.amount
                    }
                }

                html.append("""
                    <tr>
                        <td>$dateStr</td>
                        <td style="text-align: right; padding-right: 6px;">$descText</td>
                        <td>$sCol</td>
                        <td>$dCol</td>
                        <td>$aCol</td>
                        <td>$cCol</td>
                        <td style="text-align: center;">${formatBalanceHtml(currentRunningBalance, currency, balanceDisplayMode)}</td>
                    </tr>
                """.trimIndent())
            }
        }

        // Final Calculation Row with the Net Balance
        val totalBalanceRowStyle = if (netBalanceAmount > 0.001) {
            "background-color: #ecfdf5; border-top: 2.5px solid #059669;"
        } else if (netBalanceAmount < -0.001) {
            "background-color: #fef2f2; border-top: 2.5px solid #dc2626;"
        } else {
            "background-color: #f8fafc; border-top: 2.5px solid #64748b;"
        }

        // The final row repeats the summary's sign band. Its draws and earnings columns include
        // the opening amount by sign, and its earnings column holds pay and any credit opening but
        // not deposits.
        val netLabelText = if (netBalanceAmount > 0.001) {
            "💰 إجمالي الصافي المتبقي المستحق (له في ذمة صاحب العمل):"
        } else if (netBalanceAmount < -0.001) {
            "⚠️ إجمالي الصافي المطلوب والمتبقي (عليه سلف ومسحوبات فائضة):"
        } else {
            "⚖️ إجمالي الصافي النهائي (الحساب مصفر ومتطابق تماماً):"
        }
        val netValueTextColor = if (netBalanceAmount > 0.001) "#065f46" else if (netBalanceAmount < -0.001) "#991b1b" else "#334155"

        // The net cell is sign-coloured like formatBalanceHtml, but built as a full table cell
        // with its own background.
        val netValueHtml = if (netBalanceAmount > 0.001) {
            val formattedValue = String.format(Locale("ar"), "%,d", netBalanceAmount.toInt())
            "<td style=\"color: #047857; font-size: 11px; font-weight: bold; background-color: #d1fae5; white-space: nowrap;\">له: $formattedValue $currency</td>"
        } else if (netBalanceAmount < -0.001) {
            val formattedValue = String.format(Locale("ar"), "%,d", kotlin.math.abs(netBalanceAmount.toInt()))
            "<td style=\"color: #b91c1c; font-size: 11px; font-weight: bold; background-color: #fee2e2; white-space: nowrap;\">عليه: $formattedValue $currency</td>"
        } else {
            "<td style=\"color: #475569; font-size: 11px; font-weight: bold; background-color: #f1f5f9; white-space: nowrap;\">0 $currency</td>"
        }

        html.append("""
                <tr style="$totalBalanceRowStyle font-size: 10.5px; font-weight: bold;">
                    <td colspan="2" style="text-align: right; color: $netValueTextColor; padding: 6px;">$netLabelText</td>
                    <td style="color: #1d4ed8;">-${totalSpendings.toInt()} $currency</td>
                    <td style="color: #b45309;">-${periodTotalActualDraws.toInt()} $currency</td>
                    <td style="color: #b91c1c;">-${totalAbsenceDeductionValueAmount.toInt()} $currency</td>
                    <td style="color: #047857;">+${periodTotalActualEarned.toInt()} $currency</td>
                    $netValueHtml
                </tr>
            """.trimIndent())

        // Closes the table and the document and adds the signature footer.
        html.append("""
                </tbody>
            </table>

            <div class="footer-container">
                <span>مستند حساب مالي رسمي مطبوع عبر تطبيق (حساب العامل الذكي 📱)</span>
                <span>توقيع واستلام الموظف/العامل: ............................</span>
            </div>
        </body>
        </html>
        """.trimIndent())

        val htmlContent = html.toString()
        // Without an Activity the method returns here, so nothing prints and onSuccess is not
        // called.
        val activity = context as? Activity ?: return

        // WebView must be created and driven on the UI thread, so all printing work is posted
        // there.
        activity.runOnUiThread {
            val webView = WebView(context)
            webView.webViewClient = object : WebViewClient() {
                // Printing waits for onPageFinished, so the adapter renders the loaded page rather
                // than an empty one.
                override fun onPageFinished(view: WebView?, url: String?) {
                    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val jobName = "كشف حساب - $workerName"
                    val printAdapter = webView.createPrintDocumentAdapter(jobName)

                    // Default PrintAttributes leave paper and colour to the system print dialog,
                    // while the page's @page rule asks for A4.
                    printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
                    // This fires once the job is handed to PrintManager, not when printing
                    // completes.
                    onSuccess?.invoke()
                }
            }
            // The page loads from a string with a null base URL. The UTF-8 encoding matches the
            // meta charset needed for the Arabic text and emoji.
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null)
        }
    }

    /**
     * Prints a comprehensive, beautifully formatted multi-worker balance register report.
     */
    fun printWorkerBalancesReport(
        context: Context,
        workerBalances: List<WorkerBalanceItem>,
        cutoffDateMs: Long? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        // Issue time and the optional cutoff label. The cutoff changes only wording, because each
        // item's balance arrives precomputed.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale("ar"))
        val currentDateStr = dateFormat.format(Date())
        val dateFormatSimple = SimpleDateFormat("yyyy/MM/dd", Locale("ar"))
        val cutoffDateStr = cutoffDateMs?.let { dateFormatSimple.format(Date(it)) }

        val html = StringBuilder()
        // The header shows either the cutoff line or an up-to-today line, plus the count of
        // workers in the list.
        html.append("""
                <!DOCTYPE html>
                <html dir="rtl" lang="ar">
                <head>
                    <meta charset="UTF-8">
                    <title>كشف أرصدة العمال والموظفين</title>
                    <style>
                        @page {
                            size: A4;
                            margin: 8mm;
                        }
                        body {
                            font-family: 'Segoe UI', Tahoma, Arial, sans-serif;
                            color: #0f172a;
                            background-color: #ffffff;
                            margin: 0;
                            padding: 6px;
                            direction: rtl;
                            font-size: 11px;
                            line-height: 1.35;
                        }
                        .header-container {
                            border-bottom: 2px solid #059669;
                            padding-bottom: 6px;
                            margin-bottom: 12px;
                            display: flex;
                            justify-content: space-between;
                            align-items: center;
                        }
                        .app-title {
                            font-size: 18px;
                            font-weight: bold;
                            color: #059669;
                            margin: 0;
                        }
                        .report-subtitle {
                            font-size: 11px;
                            color: #475569;
                            margin: 3px 0 0 0;
                        }
                        .summary-box {
                            background-color: #f8fafc;
                            border: 1px solid #cbd5e1;
                            border-radius: 8px;
                            padding: 8px 12px;
                            margin-bottom: 12px;
                            display: flex;
                            justify-content: space-between;
                            align-items: center;
                        }
                        table {
                            width: 100%;
                            border-collapse: collapse;
                            margin-top: 4px;
                            margin-bottom: 16px;
                        }
                        th {
                            background-color: #059669;
                            color: #ffffff;
                            font-weight: bold;
                            padding: 8px 6px;
                            border: 1px solid #047857;
                            text-align: center;
                            font-size: 11px;
                        }
                        td {
                            padding: 8px 6px;
                            border: 1px solid #e2e8f0;
                            text-align: center;
                            font-size: 11px;
                        }
                        tr:nth-child(even) {
                            background-color: #f8fafc;
                        }
                        .footer-container {
                            margin-top: 24px;
                            border-top: 1px dashed #cbd5e1;
                            padding-top: 8px;
                            display: flex;
                            justify-content: space-between;
                            font-size: 10px;
                            color: #64748b;
                        }
                        .badge-positive {
                            color: #047857;
                            background-color: #ecfdf5;
                            border: 1px solid #a7f3d0;
                            padding: 4px 10px;
                            border-radius: 6px;
                            font-weight: bold;
                            display: inline-block;
                        }
                        .badge-negative {
                            color: #b91c1c;
                            background-color: #fef2f2;
                            border: 1px solid #fecaca;
                            padding: 4px 10px;
                            border-radius: 6px;
                            font-weight: bold;
                            display: inline-block;
                        }
                        .badge-zero {
                            color: #4b5563;
                            background-color: #f3f4f6;
                            border: 1px solid #e5e7eb;
                            padding: 4px 10px;
                            border-radius: 6px;
                            font-weight: bold;
                            display: inline-block;
                        }
                    </style>
                </head>
                <body>
                    <div class="header-container">
                        <div>
                            <h1 class="app-title">حساب العامل الذكي 📱</h1>
                            <p class="report-subtitle">كشف أرصدة وحسابات العمال والموظفين</p>
                        </div>
                        <div style="text-align: left; font-size: 10px; color: #475569;">
                            <div>📅 تاريخ إصدار الكشف: $currentDateStr</div>
                            ${if (cutoffDateStr != null) {
                                "<div style=\"color: #059669; font-weight: bold; margin-top: 2px;\">⏳ الأرصدة محسوبة حتى: $cutoffDateStr</div>"
                            } else {
                                "<div>⏳ الأرصدة: حتى تاريخ اليوم</div>"
                            }}
                            <div>👥 عدد العمال المشمولين: ${workerBalances.size}</div>
                        </div>
                    </div>

                    <div class="summary-box">
                        <span style="font-weight: bold; color: #1e293b;">📋 كشف تفصيلي بالأرصدة المستحقة ${if (cutoffDateStr != null) "حتى نهاية ($cutoffDateStr)" else "لكل عامل على حِدة"}:</span>
                        <span style="font-size: 10px; color: #64748b;">(مستند مالي رسمي)</span>
                    </div>

                    <table>
                        <thead>
                            <tr>
                                <th style="width: 35px;">م</th>
                                <th>اسم العامل / الموظف</th>
                                <th style="width: 100px;">الراتب الشهري</th>
                                <th style="width: 100px;">تاريخ بدء الحساب</th>
                                <th style="width: 160px;">${if (cutoffDateStr != null) "صافي الرصيد حتى $cutoffDateStr" else "صافي الرصيد والحالة"}</th>
                            </tr>
                        </thead>
                        <tbody>
            """.trimIndent())

        // An empty list yields one placeholder row spanning all five columns.
        if (workerBalances.isEmpty()) {
            html.append("""
                <tr>
                    <td colspan="5" style="padding: 16px; color: #64748b;">لا توجد حسابات عمال مسجلة حالياً.</td>
                </tr>
            """.trimIndent())
        } else {
            // Rows are numbered from 1 in list order; no sorting is done here.
            workerBalances.forEachIndexed { index, item ->
                val startDateFormatted = dateFormatSimple.format(Date(item.startWorkDate))
                // A non-positive salary shows a not-set label instead of a number.
                val salaryFormatted = if (item.monthlySalary > 0) {
                    "${item.monthlySalary.toInt()} ${item.currency}"
                } else {
                    "غير محدد"
                }

                // Uses the same ±0.001 band as the statement, but here the absolute value is taken
                // before toInt.
                val badgeHtml = when {
                    item.netBalance > 0.001 -> {
                        val amountFormatted = String.format(Locale("ar"), "%,d", item.netBalance.toInt())
                        "<span class=\"badge-positive\">له: $amountFormatted ${item.currency}</span>"
                    }
                    item.netBalance < -0.001 -> {
                        val amountFormatted = String.format(Locale("ar"), "%,d", kotlin.math.abs(item.netBalance).toInt())
                        "<span class=\"badge-negative\">عليه: $amountFormatted ${item.currency}</span>"
                    }
                    else -> {
                        "<span class=\"badge-zero\">لا يوجد رصيد</span>"
                    }
                }

                // Worker names are HTML-encoded; salary, currency and dates are inserted as they
                // are.
                html.append("""
                    <tr>
                        <td>${index + 1}</td>
                        <td style="font-weight: bold; text-align: right; padding-right: 10px; color: #0f172a;">${TextUtils.htmlEncode(item.workerName)}</td>
                        <td>$salaryFormatted</td>
                        <td>$startDateFormatted</td>
                        <td>$badgeHtml</td>
                    </tr>
                """.trimIndent())
            }
        }

        html.append("""
                        </tbody>
                    </table>

                    <div class="footer-container">
                        <span>مستند كشف أرصدة مالي رسمي صادر من تطبيق (حساب العامل الذكي 📱)${if (cutoffDateStr != null) " - حتى تاريخ $cutoffDateStr" else ""}</span>
                        <span>توقيع المحاسب / الإدارة: ............................</span>
                    </div>
                </body>
                </html>
            """.trimIndent())

        // Printing follows the same WebView path as printSalaryReport.
        val htmlContent = html.toString()
        // As before, a non-Activity context ends the call without printing or calling onSuccess.
        val activity = context as? Activity ?: return

        activity.runOnUiThread {
            val webView = WebView(context)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // The job name includes the cutoff date or a today label, so saved files from
                    // different cutoffs are told apart.
                    val jobName = "كشف أرصدة العمال والموظفين - ${if (cutoffDateStr != null) "حتى $cutoffDateStr" else "اليوم"}"
                    val printAdapter = webView.createPrintDocumentAdapter(jobName)

                    printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
                    // Fires after handing the job to PrintManager, not after printing ends.
                    onSuccess?.invoke()
                }
            }
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null)
        }
    }
}
