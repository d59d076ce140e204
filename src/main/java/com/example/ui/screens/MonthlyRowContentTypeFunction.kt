/*
 * Turns a per-installment content-type function into one taking a list index by evaluating
 * contentType on items[index]; indexes must lie within items.
 */
package com.example.ui.screens

import com.example.data.model.ContractMonthlyInstallment

class MonthlyRowContentTypeFunction(val contentType: kotlin.Function1<ContractMonthlyInstallment, Any?>, val items: List<ContractMonthlyInstallment>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
