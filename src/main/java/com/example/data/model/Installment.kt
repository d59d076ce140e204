/*
 * One scheduled payment of a contract, linked to both the contract and the customer.
 */
package com.example.data.model

/**
 * By default an installment starts unpaid: paidAmount 0.0, remainingAmount equal to originalAmount
 * (500.0 leaves 500.0 owed), status UPCOMING and paidDate null.
 */
data class Installment(
    val id: Long = 0,
    val contractId: Long,
    val customerId: Long,
    val installmentNumber: Int,         // 1, 2, 3...
    val dueDate: Long,
    val originalAmount: Double,
    val paidAmount: Double = 0.0,
    val remainingAmount: Double = originalAmount,
    val status: String = "UPCOMING",
    val paidDate: Long? = null,
    val lateDaysCount: Int = 0,
    val notes: String = ""
)
