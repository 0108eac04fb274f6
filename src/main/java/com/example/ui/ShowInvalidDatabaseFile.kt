/*
 * Reports a rejected restore file by showing a long Toast and storing a failed (false, message)
 * pair in state.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

fun showInvalidDatabaseFile(
    context: Context,
    state: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>
) {
    val msg = "❌ الملف المختار ليس ملف قاعدة بيانات (.db) صحيح"
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    state.value = Pair(false, msg)
}
