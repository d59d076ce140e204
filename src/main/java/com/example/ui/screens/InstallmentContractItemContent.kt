/*
 * Draws the contract at a given index as a saved-contract card. A click opens that contract's
 * installments through the view model, and a delete removes the contract through the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.model.InstallmentContractWithCustomer
import com.example.ui.viewmodel.QestliViewModel

class InstallmentContractItemContent(private val items: List<InstallmentContractWithCustomer>, private val viewModel: QestliViewModel) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Read once, so the card and both callbacks refer to this same entry, even after the list
        // changes.
        val contractWithCustomer = items[index]
        SavedInstallmentContractCard(
            contractWithCustomer = contractWithCustomer,
            onClick = { viewModel.openContractInstallments(contractWithCustomer.contract.id) },
            onDelete = {
                viewModel.deleteInstallmentContract(
                    contractWithCustomer.contract
                )
            },
        )
    }
}
