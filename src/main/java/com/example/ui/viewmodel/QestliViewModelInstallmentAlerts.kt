/*
 * Gathers unpaid installments from two sources, legacy contract installments and monthly schedule
 * entries, into one alert list. Each alert is classed as overdue, due today or due within the next
 * seven days, and anything later is dropped. The day count means days late for overdue alerts, 0
 * for today and days left for upcoming ones. Both loops share day boundaries read once from the
 * local clock, and the final sort puts the most urgent alerts first.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.InstallmentContractWithCustomer
import java.util.Calendar

fun installmentAlerts(
    installments: List<Installment>,
    customers: List<Customer>,
    contracts: List<Contract>,
    contractsWithCustomer: List<InstallmentContractWithCustomer>
): List<InstallmentAlertItem> {
    // Local midnight at the start of today; anything due before it is overdue.
    val todayStartCal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val todayStart = todayStartCal.timeInMillis

    // The end of today includes milliseconds, so todayEnd + 1 is exactly the next midnight.
    val todayEndCal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }
    val todayEnd = todayEndCal.timeInMillis

    // The upcoming window ends exactly seven days after the end of today.
    val weekEnd = todayEnd + (7L * 24L * 60L * 60L * 1000L)

    // Counts whole days after today, starting at 1. Due exactly at the next midnight gives diffMs
    // 0 and a result of 1; due 36 hours after that midnight divides to 1 day and gives 2; due at
    // weekEnd divides to 6 and gives 7. The clamp keeps the result within 1..7.
    fun getDaysDiff(timestamp: Long): Int {
        val diffMs = timestamp - todayEnd - 1L
        val diffDays = diffMs / (24L * 60L * 60L * 1000L)
        return (diffDays.toInt() + 1).coerceIn(1, 7)
    }

    val items = mutableListOf<InstallmentAlertItem>()

    // 1. Add Legacy Contract Installments
    for (inst in installments) {
        // Installments that are paid or fully settled never raise an alert, whatever their due
        // date.
        if (inst.status == "PAID" || inst.remainingAmount <= 0.0) continue

        // An installment whose customer or contract is not in the given lists is skipped without
        // an alert.
        val customer = customers.find { it.id == inst.customerId } ?: continue
        val contract = contracts.find { it.id == inst.contractId } ?: continue

        val severity: InstallmentAlertSeverity
        val daysDelta: Int
        // Status flags override dates: an OVERDUE or DUE_TODAY flag forces that class even when
        // the due date says otherwise.
        if (inst.status == "OVERDUE" || inst.dueDate < todayStart) {
            severity = InstallmentAlertSeverity.OVERDUE
            // Overdue alerts always show at least 1 day: an installment due yesterday at 10:00 is
            // 14 hours before midnight, which divides to 0 and is raised to 1.
            daysDelta = ((todayStart - inst.dueDate) / (24L * 60L * 60L * 1000L)).toInt().coerceAtLeast(1)
        } else if (inst.status == "DUE_TODAY" || (inst.dueDate in todayStart..todayEnd)) {
            severity = InstallmentAlertSeverity.DUE_TODAY
            daysDelta = 0
        } else if (inst.dueDate in (todayEnd + 1L)..weekEnd) {
            severity = InstallmentAlertSeverity.UPCOMING_SOON
            daysDelta = getDaysDiff(inst.dueDate)
        } else {
            continue // Skip due dates further than 7 days
        }

        items.add(
            InstallmentAlertItem(
                key = "inst_${inst.id}",
                severity = severity,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                subtitle = "${contract.productName} • قسط ${inst.installmentNumber}",
                amount = inst.remainingAmount,
                dueDate = inst.dueDate,
                daysDelta = daysDelta,
                source = InstallmentAlertSource.LegacyContractInstallment(inst, contract, customer)
            )
        )
    }

    // 2. Add Monthly Schedule Installments
    for (item in contractsWithCustomer) {
        val contract = item.contract
        val customer = item.customer

        // Monthly entries are judged only by isPaid and the due date, with no status flags or
        // remaining-amount check, and each alert carries the entry's full amount.
        for (monthInst in item.monthlyInstallments) {
            if (monthInst.isPaid) continue

            val severity: InstallmentAlertSeverity
            val daysDelta: Int
            if (monthInst.dueDate < todayStart) {
                severity = InstallmentAlertSeverity.OVERDUE
                daysDelta = ((todayStart - monthInst.dueDate) / (24L * 60L * 60L * 1000L)).toInt().coerceAtLeast(1)
            } else if (monthInst.dueDate in todayStart..todayEnd) {
                severity = InstallmentAlertSeverity.DUE_TODAY
                daysDelta = 0
            } else if (monthInst.dueDate in (todayEnd + 1L)..weekEnd) {
                severity = InstallmentAlertSeverity.UPCOMING_SOON
                daysDelta = getDaysDiff(monthInst.dueDate)
            } else {
                continue // Skip due dates further than 7 days
            }

            items.add(
                InstallmentAlertItem(
                    key = "monthly_${monthInst.id}",
                    severity = severity,
                    customerName = customer?.fullName ?: "عميل غير محدد",
                    customerPhone = customer?.phone ?: "",
                    subtitle = "عقد تقسيط • القسط الشهري رقم ${monthInst.installmentNumber}",
                    amount = monthInst.amount,
                    dueDate = monthInst.dueDate,
                    daysDelta = daysDelta,
                    source = InstallmentAlertSource.MonthlyScheduleInstallment(monthInst, contract, customer)
                )
            )
        }
    }

    // Sort alerts: OVERDUE first (most days late first), then DUE_TODAY, then UPCOMING_SOON (soonest first)
    return items.sortedWith(
        compareBy<InstallmentAlertItem> {
            // The severity rank orders the three groups; within a group, daysDelta decides.
            when (it.severity) {
                InstallmentAlertSeverity.OVERDUE -> 0
                InstallmentAlertSeverity.DUE_TODAY -> 1
                InstallmentAlertSeverity.UPCOMING_SOON -> 2
            }
        }.thenBy {
            // Negating the overdue days puts 10 days late before 2 days late. Ties keep insertion
            // order because sortedWith is stable, so legacy alerts come before monthly ones.
            if (it.severity == InstallmentAlertSeverity.OVERDUE) {
                -it.daysDelta // days late descending (more late first)
            } else {
                it.daysDelta // days left ascending (sooner first)
            }
        }
    )
}
