/*
 * Holds the number of installments, the regular installment amount and a separate amount for the
 * last one.
 */
package com.example.data.model

data class FixedInstallmentPlan(
    val count: Int,
    val installment: Double,
    val last: Double
)
