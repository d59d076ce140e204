/*
 * Bundles a Contract with prePaid and firstRemainingDate for passing together.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract

data class ContractEditRequest(
    val contract: Contract,
    val prePaid: Int,
    val firstRemainingDate: Long
)
