/*
 * Writes bytes to the URI's stream and closes it, returning false instead of throwing, even when
 * no stream opens.
 */
package com.example

import android.content.Context
import android.net.Uri

internal fun writeBackupFile(context: Context, uri: Uri, bytes: ByteArray): Boolean = runCatching {
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { out ->
        out.write(bytes); out.flush()
    }
}.isSuccess
