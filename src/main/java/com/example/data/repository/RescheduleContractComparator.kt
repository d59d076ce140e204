package com.example.data.repository

import com.example.data.model.Installment

/**
 * Comparator for sorting installments by installment number.
 */
internal class RescheduleContractComparator : Comparator<Installment> {
    /**
     * Ascending by installmentNumber. Ties return 0, so a stable sort leaves tied installments in
     * their input order.
     */
    override fun compare(first: Installment, second: Installment): Int = compareValues(first.installmentNumber, second.installmentNumber)
}
