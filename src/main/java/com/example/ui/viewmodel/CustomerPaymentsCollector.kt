/*
 * Copies each emitted list of payment records into the view model's customer payments state,
 * replacing the previous list.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaymentRecord

import kotlinx.coroutines.flow.FlowCollector

internal class CustomerPaymentsCollector(
    private val viewModel: QestliViewModel
) : FlowCollector<List<PaymentRecord>> {
    override suspend fun emit(value: List<PaymentRecord>) {
        viewModel._customerPayments.value = value
    }
}
