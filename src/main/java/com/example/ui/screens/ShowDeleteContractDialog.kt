/*
 * Stores the bound contract in the delete-dialog state, which makes that contract the deletion
 * target.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.Contract

internal class ShowDeleteContractDialog(
    private val contract: Contract,
    private val state: MutableState<Contract?>
) : () -> Unit {
    override fun invoke() {
        state.value = contract
    }
}
