/*
 * Computes the dashboard totals from lists already in memory: what remains unpaid, what was
 * collected today and this month, active contract and customer counts, and installments due today
 * or overdue. Day and month limits come from the device's default calendar and time zone.
 */
package com.example.data.repository

import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord

fun calculateDashboardStats(
    customers: List<Customer>,
    contracts: List<com.example.data.model.Contract>,
    installments: List<Installment>,
    payments: List<PaymentRecord>
): com.example.data.model.DashboardStats {
    // Today is an inclusive range from local midnight to 23:59:59.999, so a payment stamped in the
    // day's last millisecond still counts as today.
    val todayStart = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0)
        set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis
    val todayEnd = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 23)
        set(java.util.Calendar.MINUTE, 59)
        set(java.util.Calendar.SECOND, 59)
        set(java.util.Calendar.MILLISECOND, 999)
    }.timeInMillis
    // Midnight on day 1 of the current month. The monthly sum has no upper limit, so every payment
    // dated at or after this instant counts.
    val monthStart = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.DAY_OF_MONTH, 1)
        set(java.util.Calendar.HOUR_OF_DAY, 0)
        set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis

    // Every status other than exactly "PAID" is summed by its remaining amount.
    val remainingFinancialValue = installments.filter { it.status != "PAID" }.sumOf { it.remainingAmount }
    val todayCollections = payments.filter { it.paymentDate in todayStart..todayEnd }.sumOf { it.amount }
    val monthlyCollections = payments.filter { it.paymentDate >= monthStart }.sumOf { it.amount }
    val activeContracts = contracts.filter { it.status == "ACTIVE" }
    // Customers are counted by distinct customerId across active contracts, so active contracts
    // for customers 1, 1 and 2 give 2.
    val activeCustomersCount = activeContracts.map { it.customerId }.distinct().size
    val activeContractsCount = activeContracts.size

    // An unpaid installment counts if it is flagged DUE_TODAY or its dueDate falls within today,
    // whatever its flag.
    val dueToday = installments.count { inst ->
        inst.status != "PAID" && (inst.status == "DUE_TODAY" || inst.dueDate in todayStart..todayEnd)
    }
    // An unpaid installment is overdue if flagged OVERDUE or due before today's midnight. This
    // test is separate from the due-today test, so one installment can be in both counts.
    val overdue = installments.filter { inst ->
        inst.status != "PAID" && (inst.status == "OVERDUE" || inst.dueDate < todayStart)
    }
    val overdueCount = overdue.size
    val overdueAmount = overdue.sumOf { it.remainingAmount }

    return com.example.data.model.DashboardStats(
        totalRemainingOutstanding = remainingFinancialValue,
        collectedToday = todayCollections,
        collectedThisMonth = monthlyCollections,
        activeCustomersCount = activeCustomersCount,
        activeContractsCount = activeContractsCount,
        dueTodayCount = dueToday,
        overdueCount = overdueCount,
        totalOverdueAmount = overdueAmount
    )
}
