/*
 * Immutable snapshot of dashboard totals and counts; every field defaults to zero, so
 * DashboardStats() is an empty snapshot.
 */
package com.example.data.model

data class DashboardStats(
    val totalRemainingOutstanding: Double = 0.0,
    val collectedToday: Double = 0.0,
    val collectedThisMonth: Double = 0.0,
    val activeCustomersCount: Int = 0,
    val activeContractsCount: Int = 0,
    val dueTodayCount: Int = 0,
    val overdueCount: Int = 0,
    val totalOverdueAmount: Double = 0.0
)
