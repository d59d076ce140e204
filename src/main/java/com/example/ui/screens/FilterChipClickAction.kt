/*
 * Adapts a click on one category chip into a no-argument callback: it selects the category, or
 * clears the filter when that category is already selected.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class FilterChipClickAction(
    private val category: String,
    private val selectedCategoryFilter: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedCategoryFilter.value = if (selectedCategoryFilter.value == category) null else category
    }
}
