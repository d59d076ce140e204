/*
 * Marks the bound contract as the early payoff target by writing it into the shared state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.Contract

internal class ShowEarlyPayoffDialog(
    private val contract: Contract,
    private val state: MutableState<Contract?>
) : () -> Unit {
    override fun invoke() {
        state.value = contract
    }
}
