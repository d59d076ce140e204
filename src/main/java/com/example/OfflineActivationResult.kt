/*
 * Pairs the request code with the active flag, and any exception is captured in the Result.
 */
package com.example

internal suspend fun offlineActivationResult(
    license: OfflineLicense
): Result<Pair<String, Boolean>> = runCatching {
    license.requestCode() to license.isActive()
}
