/*
 * Saves an expense and shows a success snackbar, unless it is new (id 0) and the view model
 * returns a block message, which is shown instead.
 */
package com.example.ui.viewmodel

import com.example.data.model.Expense

internal class SaveExpenseBlock(
    private val expense: Expense,
    private val viewModel: QestliViewModel
) {
    suspend operator fun invoke() {
        if (expense.id == 0L) {
            viewModel.newRecordBlockMessage()?.let { msg -> viewModel.showSnackbar(msg); return }
        }
        viewModel.repository.saveExpense(expense)
        viewModel.showSnackbar("تم تسجيل المصروف بنجاح!")
    }
}
