/*
 * Stores each payment as a row in the payments table. Every payment is tied to one contract and
 * one customer, and optionally to one installment.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting either the contract or the customer also deletes its payments. Contracts, by contrast,
 * survive a customer's deletion with their customerId set to null.
 */
@Entity(
    tableName = "payments",
    foreignKeys = [
        ForeignKey(
            entity = InstallmentContract::class,
            parentColumns = ["id"],
            childColumns = ["contractId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = Customer::class,
            parentColumns = ["id"],
            childColumns = ["customerId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["contractId"]), Index(value = ["customerId"])]
)
data class PaymentRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val receiptNumber: String,
    val contractId: Long,
    val customerId: Long,
    val installmentId: Long? = null,
    val amount: Double,
    val paymentDate: Long = System.currentTimeMillis(),
    val paymentMethod: String = "CASH",
    val referenceNumber: String = "",
    val notes: String = ""
)
