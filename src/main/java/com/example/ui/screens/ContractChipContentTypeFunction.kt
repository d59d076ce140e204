/*
 * Turns a per-contract content-type function into one taking a list index by evaluating
 * contentType on items[index]; indexes must lie within items.
 */
package com.example.ui.screens

import com.example.data.model.InstallmentContractWithCustomer

class ContractChipContentTypeFunction(val contentType: kotlin.Function1<InstallmentContractWithCustomer, Any?>, val items: List<InstallmentContractWithCustomer>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
