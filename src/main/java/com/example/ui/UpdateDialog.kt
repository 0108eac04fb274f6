/*
 * Update prompt driven by the view model's update state. It shows nothing unless an update is
 * reported and the user has not dismissed it, and the dismissal is keyed on the state value. A
 * mandatory update cannot be dismissed, and the update button hands the given URL to another app.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.example.viewmodel.SalaryViewModel

@Composable
fun UpdateDialog(viewModel: SalaryViewModel) {
    val info by viewModel.updateInfo.collectAsState()
    val context = LocalContext.current
    // Dismissal holds for this update only; a newer check result shows the dialog again.
    var dismissed by remember(info) { mutableStateOf(false) }
    // Both cases render nothing, so the dialog disappears as soon as hasUpdate goes false.
    if (!info.hasUpdate || dismissed) return
    val mandatory = info.isMandatory
    // For a mandatory update, back, outside taps and onDismissRequest are all ignored and there is
    // no Later button, so the dialog stays until a non-mandatory state arrives. The update button
    // wraps startActivity in runCatching, so a bad URL or having no app to open it is ignored and
    // the dialog stays open; NEW_TASK lets the start work from a non-activity context.
    AlertDialog(
        onDismissRequest = { if (!mandatory) dismissed = true },
        properties = DialogProperties(dismissOnBackPress = !mandatory, dismissOnClickOutside = !mandatory),
        title = { Text("تحديث جديد متاح: ${info.versionName}") },
        text = { Text(info.changelog.ifBlank { "إصدار جديد من التطبيق متاح للتحميل." }) },
        confirmButton = {
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }) { Text("تحديث الآن") }
        },
        dismissButton = if (mandatory) null else {
            { TextButton(onClick = { dismissed = true }) { Text("لاحقاً") } }
        }
    )
}
