package com.example.util

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Follows the same flow as the salary report, but the job name carries an optional cutoff date.
 */
class WorkerBalancesReportWebViewClient(
    private val context: Context,
    private val cutoffDateStr: String?,
    private val webView: WebView,
    private val onSuccess: (() -> Unit)?
) : WebViewClient() {

    /**
     * The context must be an Activity, or the cast throws.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // 1. Access the system Print Manager
        val printManager = (context as Activity).getSystemService(Context.PRINT_SERVICE) as PrintManager
        
        // 2. Clean cutoff date string to make a valid filename (replace slashes with dashes)
        val cleanDate = cutoffDateStr?.replace("/", "-")
        // A date written as "a/b/c" becomes "a-b-c", because "/" is not allowed in a filename. A
        // null date drops the suffix entirely.
        val jobName = if (cleanDate != null) {
            "كشف_أرصدة_العمال_حتى_$cleanDate"
        } else {
            "كشف_أرصدة_العمال"
        }
        
        // 3. Create adapter from WebView
        val printAdapter = webView.createPrintDocumentAdapter(jobName)

        // 4. Start the print job
        printManager.print(
            jobName,
            printAdapter,
            PrintAttributes.Builder().build()
        )

        // 5. Inform the log and user
        Log.d("PdfPrintHelper", "PDF_SUCCESS")
        // The toast and onSuccess follow right after print() returns, before the user has printed
        // or saved.
        android.widget.Toast.makeText(
            context,
            "جاري فتح كشف أرصدة العمال ونظام الطباعة / PDF...",
            android.widget.Toast.LENGTH_SHORT
        ).show()

        // 6. Notify success callback
        onSuccess?.invoke()
    }
}
