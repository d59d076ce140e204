/*
 * Turns a tapped installment into a payment dialog request, pairing it with the contract bound at
 * construction.
 */
package com.example.ui.screens

import com.example.data.model.Contract
import com.example.data.model.Installment
import com.example.ui.viewmodel.QestliViewModel

internal class OpenPaymentDialog(
    private val viewModel: QestliViewModel,
    private val contract: Contract
) : (Installment) -> Unit {
    override fun invoke(inst: Installment) {
        viewModel.openPaymentDialog(contract, inst)
    }
}
