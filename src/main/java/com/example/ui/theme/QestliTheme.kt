/*
 * Gives composables the current extended colors read from LocalQestliColors.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable

object QestliTheme {
    val colors: QestliExtendedColors
        @Composable
        get() = LocalQestliColors.current
}
