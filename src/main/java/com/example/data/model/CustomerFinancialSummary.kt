/*
 * Aggregated payment totals, installment counts and overdue figures for one customer, together
 * with a rating.
 */
package com.example.data.model

/**
 * Every field has a default: zeros, a null next installment date and the COMMITTED rating.
 */
data class CustomerFinancialSummary(
    val totalPurchased: Double = 0.0,
    val totalPaid: Double = 0.0,
    val totalRemaining: Double = 0.0,
    val paidInstallmentsCount: Int = 0,
    val remainingInstallmentsCount: Int = 0,
    val overdueInstallmentsCount: Int = 0,
    val nextInstallmentDate: Long? = null,
    val nextInstallmentAmount: Double = 0.0,
    val overdueAmount: Double = 0.0,
    val maxOverdueDays: Int = 0,
    val rating: CustomerRating = CustomerRating.COMMITTED
)
