/*
 * Selects the bound contract for rescheduling by storing it in the shared dialog state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.Contract

internal class ShowRescheduleDialog(
    private val contract: Contract,
    private val state: MutableState<Contract?>
) : () -> Unit {
    override fun invoke() {
        state.value = contract
    }
}
