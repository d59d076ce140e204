/*
 * Draws one category filter chip per lazy-list slot, using index to look up the category in items.
 * A chip is selected when the shared selectedCategoryFilter state equals its category. Its click
 * handler is a FilterChipClickAction remembered per category, so the same object is reused until
 * that slot's category changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.emeraldPrimary

class FilterChipItemContent(
    private val items: List<String>,
    private val selectedCategoryFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this throws.
        val category = items[index]
        // Reading the state here makes chip selection follow filter changes; a null filter
        // selects no chip.
        val selected = selectedCategoryFilter.value == category
        // A new action is stored on first composition or when category differs from last time.
        // Otherwise the stored one is reused, so FilterChip keeps getting the same onClick.
        val onClick = remember(category) { FilterChipClickAction(category, selectedCategoryFilter) }

        // All chip colors keep their defaults except emeraldPrimary and white for the selected
        // container and label. The label is FilterChipLabel(category).
        FilterChip(selected, onClick, { FilterChipLabel(category) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = emeraldPrimary, selectedLabelColor = Color.White))
    }
}
