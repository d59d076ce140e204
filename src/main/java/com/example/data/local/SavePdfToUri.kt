/*
 * Copies a local PDF file's bytes into a content URI on the IO dispatcher and returns whether the
 * copy finished.
 */
package com.example.data.local

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

suspend fun writePdfToUri(context: Context, targetUri: Uri, pdfFile: File): Boolean = withContext(Dispatchers.IO) {
    try {
        val contentResolver = context.contentResolver
        // A null stream from the resolver returns false, and any exception while opening or
        // copying is caught and also turns into false.
        contentResolver.openOutputStream(targetUri)?.use { outputStream ->
            FileInputStream(pdfFile).use { inputStream ->
                inputStream.copyTo(outputStream)
                outputStream.flush()
            }
        } ?: return@withContext false
        true
    } catch (e: Exception) {
        false
    }
}
