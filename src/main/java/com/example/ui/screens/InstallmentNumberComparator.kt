/*
 * Orders monthly installments by ascending installmentNumber through compareValues, so sorting
 * with it lists lower numbers first.
 */
package com.example.ui.screens

import com.example.data.model.ContractMonthlyInstallment

class InstallmentNumberComparator : Comparator<ContractMonthlyInstallment> {
    override fun compare(
        a: ContractMonthlyInstallment,
        b: ContractMonthlyInstallment
    ): Int = compareValues(a.installmentNumber, b.installmentNumber)
}
