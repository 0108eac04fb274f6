/*
 * Shows a short toast announcing that a restore is under way, without changing any state.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

internal fun restoreStartedToast(context: Context) {
    Toast.makeText(context, "⏳ جاري استعادة قاعدة البيانات وإعادة تشغيل التطبيق...", Toast.LENGTH_SHORT).show()
}
