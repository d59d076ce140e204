/*
 * Adapts deleting one fixed expense through the view model into a no-argument callback.
 */
package com.example.ui.screens

import com.example.data.model.Expense
import com.example.ui.viewmodel.QestliViewModel

internal class DeleteExpenseAction(
    private val viewModel: QestliViewModel,
    private val expense: Expense,
) : Function0<Unit> {
    override fun invoke() { viewModel.deleteExpense(expense) }
}
