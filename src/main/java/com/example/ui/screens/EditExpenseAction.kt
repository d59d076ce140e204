/*
 * Adapts opening one fixed expense in the edit form into a no-argument callback: it only puts the
 * expense into the shared editingExpense state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.Expense

internal class EditExpenseAction(
    private val expense: Expense,
    private val editingExpense: MutableState<Expense?>,
) : Function0<Unit> {
    override fun invoke() { editingExpense.value = expense }
}
