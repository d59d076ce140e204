/*
 * One numbered monthly installment of a contract, with its due date and payment state.
 */
package com.example.data.model

data class ContractMonthlyInstallment(
    val id: Long = 0,
    val installmentContractId: Long,
    val installmentNumber: Int,
    val dueDate: Long,
    val amount: Double,
    val isPaid: Boolean = false,
    val paidDate: Long? = null
)
