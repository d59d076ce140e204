/*
 * Draws one expense card per lazy-list slot, taking the expense at index from items and handing it
 * to ExpenseCardItem with edit and delete callbacks. The edit callback is an EditExpenseAction
 * bound to the shared editingExpense state. The delete callback is a DeleteExpenseAction that
 * calls viewModel.deleteExpense. Both are remembered, so each keeps its identity across
 * recompositions until its own inputs change.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.model.Expense
import com.example.ui.viewmodel.QestliViewModel

class ExpenseItemContent(
    private val items: List<Expense>,
    private val viewModel: QestliViewModel,
    private val editingExpense: MutableState<Expense?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this throws.
        val expense = items[index]
        // Rebuilt only when expense differs from last time.
        val onEdit = remember(expense) { EditExpenseAction(expense, this.editingExpense) }
        // A different view model instance or a different expense produces a new delete action
        // bound to both.
        val deleteAction = remember(this.viewModel, expense) { DeleteExpenseAction(this.viewModel, expense) }
        ExpenseCardItem(expense, onEdit, deleteAction)
    }
}
