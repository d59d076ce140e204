/*
 * Copies each emitted list of contracts into the view model's customer contracts state, replacing
 * the previous list.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract

import kotlinx.coroutines.flow.FlowCollector

internal class CustomerContractsCollector(
    private val viewModel: QestliViewModel
) : FlowCollector<List<Contract>> {
    override suspend fun emit(value: List<Contract>) {
        viewModel._customerContracts.value = value
    }
}
