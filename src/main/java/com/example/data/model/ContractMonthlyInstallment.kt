/*
 * One numbered monthly installment of a contract, with its due date and payment state.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contract_monthly_installments")
data class ContractMonthlyInstallment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val installmentContractId: Long,
    val installmentNumber: Int,
    val dueDate: Long,
    val amount: Double,
    val isPaid: Boolean = false,
    val paidDate: Long? = null
)
