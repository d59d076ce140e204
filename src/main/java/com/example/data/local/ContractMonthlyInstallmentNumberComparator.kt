/*
 * Orders contract monthly installments by ascending installment number, comparing the numbers with
 * compareValues.
 */
package com.example.data.local

import com.example.data.model.ContractMonthlyInstallment

class ContractMonthlyInstallmentNumberComparator : Comparator<ContractMonthlyInstallment> {
    override fun compare(a: ContractMonthlyInstallment, b: ContractMonthlyInstallment): Int {
        return compareValues(a.installmentNumber, b.installmentNumber)
    }
}
