/*
 * Reports an unreadable restore file, naming sourceName in the message, as a long Toast and a
 * failed state pair.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

fun showRestoreReadError(
    sourceName: String,
    context: Context,
    state: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>
) {
    val msg = "❌ تعذر قراءة الملف: $sourceName"
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    state.value = Pair(false, msg)
}
