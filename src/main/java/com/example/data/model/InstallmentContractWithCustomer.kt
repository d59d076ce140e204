/*
 * Room loads a contract, then attaches the customer whose id matches customerId (null if none) and
 * the installments whose installmentContractId matches its id.
 */
package com.example.data.model

data class InstallmentContractWithCustomer(
    @androidx.room.Embedded val contract: InstallmentContract,

    @androidx.room.Relation(
        parentColumn = "customerId",
        entityColumn = "id"
    )
    val customer: Customer?,

    @androidx.room.Relation(
        parentColumn = "id",
        entityColumn = "installmentContractId"
    )
    val monthlyInstallments: List<ContractMonthlyInstallment> = emptyList()
)
