/*
 * Copies the pre-restore safety file out to a location the user picks. It runs as a coroutine on
 * the caller's scope and reads the file on the IO dispatcher. It then puts the bytes into shared
 * state and opens one of two create-document launchers, depending on which file was found. busy is
 * true while this runs and is cleared in finally whatever the outcome.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CoroutineScope.loadSafetyCopyForSave(
    context: Context,
    saveOldSafety: ManagedActivityResultLauncher<String, Uri?>,
    save: ManagedActivityResultLauncher<String, Uri?>,
    busy: MutableState<Boolean>,
    bytesForSave: MutableState<ByteArray?>,
    savingCurrentSnapshot: MutableState<Boolean>,
    message: MutableState<String?>
) {
    launch {
        busy.value = true
        try {
            // Prefer the current JSON safety copy, fall back to the older .qest one
            val current = File(context.noBackupFilesDir, "qestli-before-restore.json")
            val legacy = File(context.noBackupFilesDir, "qestli-before-restore.qest")
            // If neither file exists, legacy is chosen anyway, so readBytes throws and the catch
            // sets the error message.
            val file = if (current.exists()) current else legacy
            val bytes = withContext(Dispatchers.IO) {
                file.readBytes()
            }
            // The bytes are stored before launching because the launcher receives only a suggested
            // file name.
            bytesForSave.value = bytes
            savingCurrentSnapshot.value = false
            // The legacy copy goes through its own launcher under its .qest name, so the saved
            // extension matches the bytes.
            if (file == legacy) {
                saveOldSafety.launch("qestli-before-restore.qest")
            } else {
                save.launch("qestli-before-restore.json")
            }
        } catch (e: Exception) {
            message.value = "تعذر فتح نسخة الأمان"
        } finally {
            // launch returns before the user picks a location, so busy is cleared while the picker
            // is still open.
            busy.value = false
        }
    }
}
