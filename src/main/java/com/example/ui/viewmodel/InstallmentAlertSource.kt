/*
 * Sealed hierarchy tying an alert to its model objects, so a when over it must cover both cases.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract

sealed class InstallmentAlertSource {
    /**
     * Case carrying an Installment with its Contract and a non-null Customer.
     */
    data class LegacyContractInstallment(
        val installment: Installment,
        val contract: Contract,
        val customer: Customer
    ) : InstallmentAlertSource()

    /**
     * Case for a monthly installment under an InstallmentContract, where customer may be null.
     */
    data class MonthlyScheduleInstallment(
        val installment: ContractMonthlyInstallment,
        val contract: InstallmentContract,
        val customer: Customer?
    ) : InstallmentAlertSource()
}
