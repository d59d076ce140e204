/*
 * Renders one contract row of a lazy list. It looks up the contract by index, keeps only that
 * contract's installments and hands them to ContractExpandableCard with five callbacks. The
 * payment, early payoff, reschedule and delete callbacks either call the view model or store the
 * contract in the matching dialog state. The edit callback chooses between these by checking the
 * payment records.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.model.Contract
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord
import com.example.ui.viewmodel.QestliViewModel

private class ContractCardItem(
    private val items: List<Contract>,
    private val viewModel: QestliViewModel,
    private val payments: State<List<PaymentRecord>>,
    private val installments: State<List<Installment>>,
    private val showEarlyPayoffDialog: MutableState<Contract?>,
    private val showRescheduleDialog: MutableState<Contract?>,
    private val showEditInfoDialog: MutableState<Contract?>,
    private val showDeleteContractDialog: MutableState<Contract?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val contract = items[index]
        // Filtered on each composition, so a contract with no matching installments receives an
        // empty list.
        val itemInstallments = installments.value.filter { it.contractId == contract.id }
        ContractExpandableCard(
            contract,
            itemInstallments,
            { viewModel.openPaymentDialog(contract, it) },
            { showEarlyPayoffDialog.value = contract },
            { showRescheduleDialog.value = contract },
            {
                // A contract that already has payments only gets the info dialog instead of a full edit
                if (payments.value.any { it.contractId == contract.id }) {
                    showEditInfoDialog.value = contract
                } else {
                    // Passes the full installment list for all contracts, not the filtered one.
                    viewModel.startEditContract(contract, installments.value)
                }
            },
            { showDeleteContractDialog.value = contract }
        )
    }
}
