/*
 * Reports a failed database restore by putting the exception's localized text into one message,
 * which is shown as a long toast and stored in the notification state as a failure.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun restoreFailedNotice(
    e: Exception,
    context: Context,
    fileOpNotification: MutableState<Pair<Boolean, String>?>,
) {
    val errMsg = "❌ حدث خطأ أثناء استعادة ملف قاعدة البيانات: ${e.localizedMessage}"
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        fileOpNotification.value = Pair(false, errMsg)
}
