/*
 * Sends the current entered text to the license and returns whether activation succeeded.
 */
package com.example

import androidx.compose.runtime.MutableState

internal suspend fun activateEntered(
    license: OfflineLicense,
    entered: MutableState<String>
): Boolean = license.activate(entered.value)
