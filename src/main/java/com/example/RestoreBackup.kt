/*
 * Restores a backup payload only after first writing a safety copy of the current data. The copy
 * is written as JSON to the no-backup directory, the same file LoadSafetyCopyForSave reads. The
 * payload then has its PIN settings blanked and is passed to the view model's restore. The restore
 * reports back through a callback, so busy and restorePayload are cleared there or in the catch,
 * not in a finally. If the safety copy cannot be written, the restore is never started.
 */
package com.example

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.MutableState
import com.example.data.local.BackupFileHelper
import com.example.ui.viewmodel.QestliViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal const val RESTORED_MESSAGE = "تمت الاستعادة. أعد ضبط قفل PIN لو محتاجه."

fun CoroutineScope.restoreBackup(
    viewModel: QestliViewModel,
    payload: String,
    busy: MutableState<Boolean>,
    context: Context,
    message: MutableState<String?>,
    restorePayload: MutableState<String?>
) {
    launch {
        busy.value = true
        try {
            // Save a safety copy of the current data before restoring
            val safetyJson = viewModel.generateJsonBackup()
            val safetyBytes = BackupFileHelper.plainBackupBytes(safetyJson)
            withContext(Dispatchers.IO) {
                // AtomicFile only replaces the previous copy on finishWrite, so a failed write
                // leaves the older safety copy in place.
                val file = AtomicFile(File(context.noBackupFilesDir, "qestli-before-restore.json"))
                val stream = file.startWrite()
                try {
                    stream.write(safetyBytes)
                    file.finishWrite(stream)
                } catch (e: Exception) {
                    file.failWrite(stream)
                    // Rethrowing after failWrite sends control to the outer catch, which skips the
                    // restore.
                    throw e
                }
            }
            // The restored backup never brings back a PIN lock
            val backupJson = JSONObject(payload)
            // A payload without a settings object is restored unchanged.
            backupJson.optJSONObject("settings")?.let { settings ->
                settings.put("pinCode", "")
                settings.put("isPinEnabled", false)
            }
            // Clearing restorePayload in the callback ends the pending restore only once the view
            // model reports a result.
            viewModel.restoreJsonBackup(backupJson.toString()) { restored ->
                message.value = if (restored) {
                    RESTORED_MESSAGE
                } else {
                    "الاستعادة فشلت وتم الاحتفاظ بالبيانات السابقة."
                }
                busy.value = false
                restorePayload.value = null
            }.join()
        } catch (e: Exception) {
            message.value = "تعذر إنشاء نسخة الأمان. لم تبدأ الاستعادة."
            busy.value = false
            restorePayload.value = null
        }
    }
}
