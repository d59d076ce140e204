/*
 * Draws one expense card per lazy-list slot, taking the expense at index from items and handing it
 * to ExpenseCardItem with edit and delete callbacks. The edit callback is an EditExpenseAction
 * bound to the shared editingExpense state. The delete callback is a DeleteExpenseAction that
 * calls viewModel.deleteExpense. Both are remembered, so each keeps its identity across
 * recompositions until its own inputs change.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.data.model.Expense
import com.example.ui.viewmodel.QestliViewModel

class ExpenseItemContent(
    private val items: List<Expense>,
    private val viewModel: QestliViewModel,
    private val editingExpense: MutableState<Expense?>,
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
        // changed, 2 as unchanged. The index bits under 48 use 32 and 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Example: with changed at 0 and nothing different, dirty is 18. Since 18 and 147 is 18,
        // not 146, the card is still redrawn.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index changed.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }

            // index must lie within items, or this throws.
            val expense = items[index]
            // Must be closed by endReplaceGroup. The two remembered slots inside are read in
            // order, so the edit block must stay ahead of the delete block.
            composer.startReplaceGroup(550688952)
            sourceInformation(composer, "C*275@12725L28,276@12794L36,273@12624L232:ExpensesScreen.kt#2thlc2")
            sourceInformationMarkerStart(composer, -674969473, "CC(remember):ExpensesScreen.kt#9igjgp")
            val expenseChanged = composer.changed(expense)
            var editAction = composer.rememberedValue()
            val editActionEmpty = editAction == Composer.Empty
            // Rebuilt only when expense differs from last time or the slot is empty on first
            // composition.
            if (expenseChanged or editActionEmpty) {
                val value = EditExpenseAction(expense, this.editingExpense)
                composer.updateRememberedValue(value)
                editAction = value
            }

            sourceInformationMarkerEnd(composer)
            val onEdit = editAction as () -> Unit
            sourceInformationMarkerStart(composer, -674967257, "CC(remember):ExpensesScreen.kt#9igjgp")
            // changedInstance compares the view model by identity, so a different view model
            // instance or a different expense produces a new delete action bound to both.
            val deleteInputsChanged = composer.changedInstance(this.viewModel) or composer.changed(expense)
            var deleteAction = composer.rememberedValue()
            val deleteActionEmpty = deleteAction == Composer.Empty
            if (deleteInputsChanged or deleteActionEmpty) {
                val value = DeleteExpenseAction(this.viewModel, expense)
                composer.updateRememberedValue(value)
                deleteAction = value
            }

            sourceInformationMarkerEnd(composer)
            // The casts turn rememberedValue's Any? back into no-argument callbacks for the card.
            ExpenseCardItem(expense, onEdit, deleteAction as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the card drawn last time in place.
            composer.skipToGroupEnd()
        }
    }
}
