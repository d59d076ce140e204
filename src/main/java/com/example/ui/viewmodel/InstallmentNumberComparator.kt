/*
 * Equal installment numbers compare as 0, so a stable sort such as sortedWith keeps their input
 * order.
 */
package com.example.ui.viewmodel

import com.example.data.model.Installment

/**
 * Ascending sort of installments by installment number.
 */
internal class InstallmentNumberComparator : Comparator<Installment> {
    override fun compare(a: Installment, b: Installment): Int =
        compareValues(a.installmentNumber, b.installmentNumber)
}
