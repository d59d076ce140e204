/*
 * The label of one category filter chip: the category's name.
 */
package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun FilterChipLabel(category: String) {
    Text(category)
}
