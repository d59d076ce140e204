/*
 * Builds one row per customer, with a financial summary and a payment rating taken from that
 * customer's contracts and installments. A customer is dropped unless it matches both the search
 * text and the chosen filter. Day boundaries are read once from the local clock, so every customer
 * is judged against the same day. The output keeps the input order of customers.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.CustomerRating
import com.example.data.model.Installment
import java.util.Calendar

fun filteredCustomers(
    customers: List<Customer>,
    contracts: List<Contract>,
    installments: List<Installment>,
    query: String,
    filter: CustomerFilter
): List<CustomerWithMeta> {
    // Local midnight at the start of today; an unpaid installment due before this counts as
    // overdue.
    val todayStartCal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val todayStart = todayStartCal.timeInMillis
    // Today at 23:59:59.999 local time; only the DUE_TODAY filter uses this upper bound.
    val todayEndCal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }
    val todayEnd = todayEndCal.timeInMillis

    // Returning null from either the search check or the filter check removes the customer through
    // mapNotNull.
    return customers.mapNotNull { customer ->
        val custContracts = contracts.filter { it.customerId == customer.id }
        val custInstallments = installments.filter { it.customerId == customer.id }

        val activeCount = custContracts.count { it.status == "ACTIVE" }
        val totalAmt = custContracts.sumOf { it.totalAmount }
        // The amount paid so far is every contract's down payment plus what has been paid on each
        // installment; the unpaid total counts only the remainingAmount of installments not marked
        // PAID.
        val totalPaid = custContracts.sumOf { it.downPayment } + custInstallments.sumOf { it.paidAmount }
        val unpaidInst = custInstallments.filter { it.status != "PAID" }
        val totalUnpaid = unpaidInst.sumOf { it.remainingAmount }
        val paidInstCount = custInstallments.count { it.status == "PAID" }
        val unpaidInstCount = custInstallments.count { it.status != "PAID" }

        // An unpaid installment is overdue if it is flagged OVERDUE or its due date falls before
        // today's midnight, so one due earlier today is not yet overdue.
        val overdueInst = custInstallments.filter { it.status != "PAID" && (it.status == "OVERDUE" || it.dueDate < todayStart) }
        val overdueInstCount = overdueInst.size
        val totalOverdueAmount = overdueInst.sumOf { it.remainingAmount }
        // Days late never drops below zero, even for installments marked overdue ahead of their due date
        val maxDaysLate = (overdueInst.maxOfOrNull { ((todayStart - it.dueDate) / (1000L * 60 * 60 * 24)).toInt() } ?: 0)
            .coerceAtLeast(0)

        // Upcoming means unpaid and due today or later; the earliest of these supplies
        // nextDueDate, and if there is none the date is null and the amount is 0.0.
        val upcomingInst = custInstallments.filter { it.status != "PAID" && it.dueDate >= todayStart }
        val nextInst = upcomingInst.minByOrNull { it.dueDate }

        // Example: one overdue installment due 20 days before today's midnight gives maxDaysLate
        // 20, which is above 15, so the rating is DEFAULTED. If it was due 3 days back the rating
        // is OCCASIONALLY_LATE. Any two overdue installments give DEFAULTED whatever the days.
        val rating = when {
            overdueInstCount >= 2 || maxDaysLate > 15 -> CustomerRating.DEFAULTED
            overdueInstCount == 1 || maxDaysLate > 0 -> CustomerRating.OCCASIONALLY_LATE
            else -> CustomerRating.COMMITTED
        }

        val summary = CustomerFinancialSummary(
            totalPurchased = totalAmt,
            totalPaid = totalPaid,
            totalRemaining = totalUnpaid,
            paidInstallmentsCount = paidInstCount,
            remainingInstallmentsCount = unpaidInstCount,
            overdueInstallmentsCount = overdueInstCount,
            nextInstallmentDate = nextInst?.dueDate,
            nextInstallmentAmount = nextInst?.remainingAmount ?: 0.0,
            overdueAmount = totalOverdueAmount,
            maxOverdueDays = maxDaysLate,
            rating = rating
        )

        // A blank query keeps everyone; otherwise name and contract number match ignoring case,
        // while phone numbers and national id need a case-sensitive substring.
        if (query.isNotBlank()) {
            val nameMatch = customer.fullName.contains(query, ignoreCase = true)
            val phoneMatch = customer.phone.contains(query) || customer.secondaryPhone.contains(query)
            val idMatch = customer.nationalId.contains(query)
            val contractMatch = custContracts.any { it.contractNumber.contains(query, ignoreCase = true) }
            if (!nameMatch && !phoneMatch && !idMatch && !contractMatch) return@mapNotNull null
        }

        val passesFilter = when (filter) {
            CustomerFilter.ALL -> true
            CustomerFilter.OVERDUE -> overdueInstCount > 0
            // Accepts an unpaid installment that is flagged DUE_TODAY or is dated anywhere within
            // today.
            CustomerFilter.DUE_TODAY -> custInstallments.any {
                it.status != "PAID" && (it.status == "DUE_TODAY" || it.dueDate in todayStart..todayEnd)
            }
            // A customer with no contracts never counts as paid off, because all() is true on an
            // empty list.
            CustomerFilter.PAID_OFF -> custContracts.isNotEmpty() && custContracts.all { it.status == "PAID_OFF" }
        }

        if (passesFilter) {
            CustomerWithMeta(customer, summary, activeCount)
        } else null
    }
}
