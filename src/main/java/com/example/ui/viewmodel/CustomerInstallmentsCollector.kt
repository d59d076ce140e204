/*
 * Copies each emitted list of installments into the view model's customer installments state,
 * replacing the previous list.
 */
package com.example.ui.viewmodel

import com.example.data.model.Installment

import kotlinx.coroutines.flow.FlowCollector

internal class CustomerInstallmentsCollector(
    private val viewModel: QestliViewModel
) : FlowCollector<List<Installment>> {
    override suspend fun emit(value: List<Installment>) {
        viewModel._customerInstallments.value = value
    }
}
