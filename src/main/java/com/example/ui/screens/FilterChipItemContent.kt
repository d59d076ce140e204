/*
 * Draws one category filter chip per lazy-list slot, using index to look up the category in items.
 * A chip is selected when the shared selectedCategoryFilter state equals its category. Its click
 * handler is a FilterChipClickAction remembered per category, so the same object is reused until
 * that slot's category changes. The whole body is skipped when neither the scope nor the index
 * changed and the composer allows skipping.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.emeraldPrimary

class FilterChipItemContent(
    private val items: List<String>,
    private val selectedCategoryFilter: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller leaves these bits at 0, the composer decides: 4 marks the scope as
        // changed, 2 as unchanged. The index bits under 48 work the same way, using 32 and 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Example: with changed at 0 and nothing different, dirty becomes 2 or 16, which is 18.
        // Since 18 and 147 is 18, not 146, the body still runs; skipping also needs the caller to
        // supply bit 128.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index changed.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }

            // index must lie within items, or this throws.
            val category = items[index]
            // Must be closed by endReplaceGroup on this path. The remembered slot below is found
            // by its position inside this group.
            composer.startReplaceGroup(2013554119)
            sourceInformation(composer, "C*225@10351L32,226@10417L31,227@10502L173,223@10239L458:ExpensesScreen.kt#2thlc2")
            // Reading the state here makes chip selection follow filter changes; a null filter
            // selects no chip.
            val selected = selectedCategoryFilter.value == category
            sourceInformationMarkerStart(composer, 1588977170, "CC(remember):ExpensesScreen.kt#9igjgp")
            val categoryChanged = composer.changed(category)
            var clickAction = composer.rememberedValue()
            val clickActionEmpty = clickAction == Composer.Empty
            // A new action is stored on first composition or when category differs from last time.
            // Otherwise the stored one is reused, so FilterChip keeps getting the same onClick.
            if (categoryChanged or clickActionEmpty) {
                val value = FilterChipClickAction(category, selectedCategoryFilter)
                composer.updateRememberedValue(value)
                clickAction = value
            }

            sourceInformationMarkerEnd(composer)
            // rememberedValue returns Any?, so the cast restores the no-argument callback type.
            val onClick = clickAction as () -> Unit

            // All chip colors are transparent except emeraldPrimary and white at two positions.
            // The label is a remembered composable lambda wrapping FilterChipLabel(category).
            FilterChip(selected, onClick, rememberComposableLambda(-397788417, true, FilterChipLabel(category), composer, 54), null, false, null, null, null, FilterChipDefaults.filterChipColors(Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, emeraldPrimary, Color.Transparent, Color.White, Color.Transparent, Color.Transparent, composer, 817889280, FilterChipDefaults.`$stable` shl 6, 3455), null, null, null, composer, 384, 0, 3832)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the chip drawn last time in place.
            composer.skipToGroupEnd()
        }
    }
}
