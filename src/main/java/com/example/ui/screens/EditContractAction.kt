/*
 * Routes an edit request for one contract. If any payment record references the contract, only the
 * info dialog state is set. Otherwise the view model starts a full edit with the installment list.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.model.Contract
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord
import com.example.ui.viewmodel.QestliViewModel

internal class EditContractAction(
    private val contract: Contract,
    private val viewModel: QestliViewModel,
    private val payments: State<List<PaymentRecord>>,
    private val showEditInfoDialog: MutableState<Contract?>,
    private val installments: State<List<Installment>>
) : () -> Unit {
    override fun invoke() {
        // A contract that already has payments only gets the info dialog instead of a full edit
        val hasPayments = payments.value.any { it.contractId == contract.id }
        if (hasPayments) {
            showEditInfoDialog.value = contract
        } else {
            viewModel.startEditContract(contract, installments.value)
        }
    }
}
