/*
 * Writes prepared backup bytes to a chosen URI on the IO dispatcher and then sets a success or
 * failure message. Completion is recorded only when the write succeeded and savingCurrentSnapshot
 * is set.
 */
package com.example

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.ui.viewmodel.QestliViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveManualBackup(
    viewModel: QestliViewModel,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    savingCurrentSnapshot: MutableState<Boolean>,
    lastSaved: MutableState<Long?>,
    message: MutableState<String?>
) {
    busy.value = true
    val ok = withContext(Dispatchers.IO) { writeBackupFile(context, uri, bytes) }
    if (ok) {
        // Saving other bytes still reports success but leaves the completion mark and lastSaved
        // unchanged.
        if (savingCurrentSnapshot.value) {
            viewModel.markBackupCompleted()
            lastSaved.value = System.currentTimeMillis()
        }
    }
    message.value = if (ok) {
        "تم حفظ ملف غير مشفّر. احتفظ بنسخة خارج الموبايل وفي مكان خاص."
    } else {
        "تعذر حفظ الملف. لم تُسجّل نسخة ناجحة."
    }
    busy.value = false
}
