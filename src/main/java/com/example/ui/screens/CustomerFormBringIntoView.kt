/*
 * Suspends for 250 milliseconds, then asks the given requester to bring its target into view.
 */
package com.example.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun customerFormBringIntoView(requester: BringIntoViewRequester) {
    delay(250)
    requester.bringIntoView()
}
