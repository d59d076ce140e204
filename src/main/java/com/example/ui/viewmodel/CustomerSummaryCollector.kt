/*
 * Copies each emitted financial summary into the view model's selected customer summary state, so
 * the latest emission replaces the earlier one.
 */
package com.example.ui.viewmodel

import com.example.data.model.CustomerFinancialSummary

import kotlinx.coroutines.flow.FlowCollector

internal class CustomerSummaryCollector(
    private val viewModel: QestliViewModel
) : FlowCollector<CustomerFinancialSummary> {
    override suspend fun emit(value: CustomerFinancialSummary) {
        viewModel._selectedCustomerSummary.value = value
    }
}
