/*
 * Adapts a key function on contracts to one taking a list index, reading items[index]; an index
 * outside items throws.
 */
package com.example.ui.screens

import com.example.data.model.InstallmentContractWithCustomer

class ContractChipKeyFunction(val key: kotlin.Function1<InstallmentContractWithCustomer, Any>, val items: List<InstallmentContractWithCustomer>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
