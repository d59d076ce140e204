/*
 * Draws the lazy-list row for the installment at index, marks it overdue if needed, and sends paid
 * toggles to the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.ContractMonthlyInstallment
import com.example.ui.viewmodel.QestliViewModel

class MonthlyRowContent(val items: List<ContractMonthlyInstallment>, val startOfToday: Long, val viewModel: QestliViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val inst = items.get(index)
        // Both conditions must hold: an unpaid installment due exactly at startOfToday is not
        // overdue.
        val isOverdue = !inst.isPaid && inst.dueDate < startOfToday
        MonthlyInstallmentRowCard(
            inst,
            isOverdue,
            { paid -> viewModel.toggleMonthlyInstallmentStatus(inst, paid) }
        )
    }
}
