/*
 * Builds today's collection list from unpaid installments that are overdue or due today, joining
 * each with its customer and contract and recording days overdue. Day bounds come from the
 * device's local calendar. Installments whose customer or contract is absent from the given lists
 * are dropped. The result is sorted overdue first, then most overdue days first.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment

import java.util.Calendar

internal class TodayCollectionItemsBlock() {
    suspend operator fun invoke(
        installments: List<Installment>,
        customers: List<Customer>,
        contracts: List<Contract>
    ): List<TodayCollectionItem> {
        // Local midnight starting today; anything due earlier counts as overdue.
        val todayCal = Calendar.getInstance()
        todayCal.set(Calendar.HOUR_OF_DAY, 0)
        todayCal.set(Calendar.MINUTE, 0)
        todayCal.set(Calendar.SECOND, 0)
        todayCal.set(Calendar.MILLISECOND, 0)
        val todayStart = todayCal.timeInMillis

        // Inclusive end bound for due today, set to 23:59:59 local time.
        val endCal = Calendar.getInstance()
        endCal.set(Calendar.HOUR_OF_DAY, 23)
        endCal.set(Calendar.MINUTE, 59)
        endCal.set(Calendar.SECOND, 59)
        val todayEnd = endCal.timeInMillis

        val items = mutableListOf<TodayCollectionItem>()
        for (inst in installments) {
            if (inst.status == "PAID") continue

            // Either the status flag or the time check is enough, so an installment can be both
            // overdue and due today; isOverdue then drives the day count.
            val isOverdue = inst.status == "OVERDUE" || inst.dueDate < todayStart
            val isDueToday =
                inst.status == "DUE_TODAY" || (todayStart <= inst.dueDate && inst.dueDate <= todayEnd)

            if (isOverdue || isDueToday) {
                val customer = customers.find { it.id == inst.customerId }
                val contract = contracts.find { it.id == inst.contractId }
                // Both lookups scan the whole lists, and a missing customer or contract silently
                // drops the installment.
                if (customer != null && contract != null) {
                    var diffDays = 0
                    if (isOverdue) {
                        val diffMs = todayStart - inst.dueDate
                        // Whole days, floored, at least 1: due 2.5 days before midnight gives 2;
                        // due yesterday at noon gives 0.5, floored to 0, raised to 1. An OVERDUE
                        // status with a future due date gives a negative difference, also raised
                        // to 1.
                        diffDays = (diffMs / (1000 * 60 * 60 * 24)).toInt().coerceAtLeast(1)
                    }
                    items.add(
                        TodayCollectionItem(
                            installment = inst,
                            customer = customer,
                            contract = contract,
                            isOverdue = isOverdue,
                            overdueDays = diffDays
                        )
                    )
                }
            }
        }
        // Overdue items first, then the most overdue days first
        return items.sortedWith(OverdueDaysComparator(OverdueComparator()))
    }
}
