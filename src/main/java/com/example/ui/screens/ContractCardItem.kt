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

@Composable
internal fun LazyItemScope.ContractCardItem(
    index: Int,
    items: List<Contract>,
    viewModel: QestliViewModel,
    payments: State<List<PaymentRecord>>,
    installments: State<List<Installment>>,
    showEarlyPayoffDialog: MutableState<Contract?>,
    showRescheduleDialog: MutableState<Contract?>,
    showEditInfoDialog: MutableState<Contract?>,
    showDeleteContractDialog: MutableState<Contract?>
) {
    val contract = items[index]
    // Filtered on each composition, so a contract with no matching installments receives an
    // empty list.
    val itemInstallments = installments.value.filter { it.contractId == contract.id }
    ContractExpandableCard(
        contract,
        itemInstallments,
        OpenPaymentDialog(viewModel, contract),
        ShowEarlyPayoffDialog(contract, showEarlyPayoffDialog),
        ShowRescheduleDialog(contract, showRescheduleDialog),
        // A contract that already has payments only gets the info dialog instead of a full
        // edit; the full edit is passed the installment list for all contracts, not the
        // filtered one.
        EditContractAction(contract, viewModel, payments, showEditInfoDialog, installments),
        ShowDeleteContractDialog(contract, showDeleteContractDialog)
    )
}
