/*
 * Defines the Room table of installment contracts. Each row holds a total amount, an installment
 * count and a fixed monthly amount, and may be linked to a customer.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a customer keeps its contracts and sets their customerId to null. The customerId index
 * serves this key and lookups by customer.
 */
@Entity(
    tableName = "contracts",
    foreignKeys = [
        ForeignKey(
            entity = Customer::class,
            parentColumns = ["id"],
            childColumns = ["customerId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index(value = ["customerId"])]
)
data class InstallmentContract(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val totalAmount: Double,
    val installmentsCount: Int,
    val monthlyInstallmentAmount: Double,
    val startDate: Long = System.currentTimeMillis(),
    val customerId: Long? = null,
    val contractNumber: String = "",
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
