/*
 * Writes an old encrypted safety copy to the chosen Uri on the IO dispatcher, keeps busy true
 * while it runs, and then sets message to a success or failure text.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveOldSafety(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    message: MutableState<String?>
) {
    busy.value = true
    val ok = withContext(Dispatchers.IO) {
        writeOldSafetyFile(context, uri, bytes)
    }
    message.value =
        if (ok)
            "تم حفظ نسخة الأمان القديمة المشفّرة. تحتاج كلمة مرورها الأصلية."
        else
            "تعذر حفظ نسخة الأمان."
    // Busy is cleared only after the message has been set.
    busy.value = false
}
