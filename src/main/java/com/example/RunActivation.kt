/*
 * Activates the license with the entered code on the IO dispatcher and publishes the result and a
 * status text. On success it refreshes the view model's license state, and ready stays false until
 * all of this is done.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runActivation(
    viewModel: QestliViewModel,
    ready: MutableState<Boolean>,
    license: OfflineLicense,
    entered: MutableState<String>,
    active: MutableState<Boolean>,
    status: MutableState<String>
) {
    ready.value = false
    val result = withContext(Dispatchers.IO) {
        activateEntered(license, entered)
    }
    active.value = result
    status.value =
        if (active.value)
            "تم التفعيل"
        else
            "الكود غير صالح لهذا التثبيت أو نسخة البرنامج غير مجهزة"
    // The refresh runs only on success, after active and status are already set.
    if (active.value) viewModel.refreshLicenseState()
    ready.value = true
}
