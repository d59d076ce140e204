/*
 * Adapts a key function on installments to one taking a list index, reading items[index]; an index
 * outside items throws.
 */
package com.example.ui.screens

import com.example.data.model.ContractMonthlyInstallment

class MonthlyRowKeyFunction(val key: kotlin.Function1<ContractMonthlyInstallment, Any>, val items: List<ContractMonthlyInstallment>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
