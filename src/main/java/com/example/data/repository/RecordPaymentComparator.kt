package com.example.data.repository

import com.example.data.model.Installment

/**
 * Comparator for sorting installments by installment number.
 */
internal class RecordPaymentComparator : Comparator<Installment> {
    /**
     * Orders by ascending installmentNumber. Equal numbers compare as 0, so a stable sort keeps
     * them in their original order.
     */
    override fun compare(first: Installment, second: Installment): Int = compareValues(first.installmentNumber, second.installmentNumber)
}
