/*
 * Orders installments by ascending installment number using compareValues.
 */
package com.example.data.local

import com.example.data.model.Installment

class InstallmentNumberComparator : Comparator<Installment> {
    override fun compare(a: Installment, b: Installment): Int {
        return compareValues(a.installmentNumber, b.installmentNumber)
    }
}
