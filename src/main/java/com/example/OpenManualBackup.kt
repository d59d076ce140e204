/*
 * Reads the chosen backup off the main thread. Encrypted bytes are held until the old password is
 * entered, and plain bytes go straight to inspectBackup. Any failure sets message, and the busy
 * flag covers the whole attempt because finally clears it.
 */
package com.example

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.ui.viewmodel.QestliViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openManualBackup(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    encryptedImport: MutableState<ByteArray?>,
    oldPassword: MutableState<String>,
    oldPasswordError: MutableState<String>,
    viewModel: QestliViewModel,
    restorePayload: MutableState<String?>,
    restoreSummary: MutableState<String>,
    message: MutableState<String?>
) {
    busy.value = true
    try {
        val bytes = withContext(Dispatchers.IO) { readBackupBytes(context, uri) }
        // Encrypted backups wait for the old password before they can be inspected
        if (OfflineCrypto.isEncrypted(bytes)) {
            // Clearing both fields starts the password prompt fresh, with no text or error left
            // from an earlier attempt.
            encryptedImport.value = bytes
            oldPassword.value = ""
            oldPasswordError.value = ""
        } else inspectBackup(viewModel, restorePayload, restoreSummary, bytes)
    } catch (_: Exception) {
        message.value = "تعذر فتح النسخة: ملف تالف أو غير متوافق أو أكبر من الحد. بياناتك لم تتغيّر."
    } finally { busy.value = false }
}
