package com.example.util

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Opens the system print dialog for the salary report once the WebView has finished loading it.
 */
class SalaryReportWebViewClient(
    private val context: Context,
    private val empName: String,
    private val webView: WebView,
    private val onSuccess: (() -> Unit)?
) : WebViewClient() {

    /**
     * This runs after load, so the print adapter sees the rendered report. The context must be an
     * Activity, or the cast throws.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // 1. Access the system Print Manager
        val printManager = (context as Activity).getSystemService(Context.PRINT_SERVICE) as PrintManager
        
        // 2. Clean employee name to make a valid filename (replace spaces with underscores)
        val cleanEmpName = empName.replace(" ", "_")
        // For example, "Ali Hassan" becomes "Ali_Hassan" here. The same string names both the
        // print job and the document.
        val jobName = "كشف_حساب_$cleanEmpName"
        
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
        // print() returns as soon as the dialog opens, so the toast and onSuccess come before the
        // user saves anything.
        android.widget.Toast.makeText(
            context,
            "جاري فتح كشف الحساب ونظام الطباعة / PDF...",
            android.widget.Toast.LENGTH_SHORT
        ).show()

        // 6. Notify success callback
        onSuccess?.invoke()
    }
}
