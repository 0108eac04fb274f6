/*
 * Completes a successful restore by closing the backup dialog and announcing success by toast and
 * through the notification state. It then waits and restarts the app so the restored database is
 * read.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun restoreLaunchApp(
    targetWorkerName: String,
    context: Context,
    showBackupDialog: MutableState<Boolean>,
    fileOpNotification: MutableState<Pair<Boolean, String>?>,
) {
    showBackupDialog.value = false
    val successMsg = "✅ تم استعادة قاعدة بيانات العامل ($targetWorkerName) بنجاح! يتم الآن تحديث التطبيق."
    Toast.makeText(context, successMsg, Toast.LENGTH_LONG).show()
    fileOpNotification.value = Pair(true, successMsg)
    // Pauses the coroutine for 1.8 seconds so the success toast is seen before the activity is
    // torn down.
    delay(1800)
    // Relaunch the app in a fresh task so the restored database is loaded
    val activity = context.findActivity()
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (launchIntent != null) {
        // NEW_TASK together with CLEAR_TASK removes the app's existing activities, so the launcher
        // activity starts alone.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(launchIntent)
        activity?.finish()
    } else {
        // Without a launch intent, only the current activity is recreated. If no activity is
        // found, nothing restarts.
        activity?.recreate()
    }
}
