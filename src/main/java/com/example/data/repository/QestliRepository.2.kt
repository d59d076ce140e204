/*
 * Reads and writes installment-sale data through four DAOs and turns it into Flows and
 * per-customer summaries. Contract creation inserts the contract first, uses its returned id to
 * build and insert one installment row per period, then optionally lowers the stock of a product
 * matched by name. The customer summary combines three customer flows and recomputes totals,
 * overdue figures and a rating whenever any of them emits, measuring lateness against the start of
 * the current day. The status strings "PAID", "OVERDUE" and "UPCOMING" are shared by creation and
 * summary, so both must stay in step.
 */
package com.example.data.repository

import com.example.data.local.ContractDao
import com.example.data.local.InstallmentContractDao
import com.example.data.local.InstallmentDao
import com.example.data.local.ProductDao
import com.example.data.model.Contract
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.CustomerRating
import com.example.data.model.DashboardStats
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class QestliRepository(
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao,
    private val productDao: ProductDao,
    private val installmentContractDao: InstallmentContractDao
) {
    // Products
    val allProducts: Flow<List<Product>> = productDao.getAllProducts()

    // Installment Contracts
    suspend fun toggleMonthlyInstallmentPaidStatus(installmentId: Long, isPaid: Boolean) {
        // Marking as paid stamps the current time; marking as unpaid passes null as the paid time
        // along with the flag.
        val paidAt = if (isPaid) System.currentTimeMillis() else null
        installmentContractDao.updateMonthlyInstallmentStatus(installmentId, isPaid, paidAt)
    }
    suspend fun deleteInstallmentContract(contract: InstallmentContract) {
        installmentContractDao.deleteInstallmentContract(contract)
    }

    // Contracts & Installments
    private val allInstallments: Flow<List<Installment>> = installmentDao.getAllInstallments()

    val dashboardStats: Flow<DashboardStats>

    fun getAuditedInstallments(): Flow<List<Installment>> {
        return allInstallments
    }

    fun getCustomerFinancialSummary(customerId: Long): Flow<CustomerFinancialSummary> {
        // combine emits only after each of the three flows has emitted once, then recomputes the
        // whole summary on every later emission from any of them.
        return combine(
            getContractsForCustomer(customerId),
            getInstallmentsForCustomer(customerId),
            getPaymentsForCustomer(customerId)
        ) { contracts, installments, payments ->
            calculateSummary(contracts, installments, payments)
        }
    }

    private fun calculateSummary(contracts: List<Contract>, installments: List<Installment>, payments: List<PaymentRecord>): CustomerFinancialSummary {
        val totalContractAmount = contracts.sumOf { it.totalAmount }
        
        // Down payments are not part of the installment records, so they are added to the installment payments.
        val totalPaidAmount = contracts.sumOf { it.downPayment } + installments.sumOf { it.paidAmount }
        
        // Only unpaid installments add to the balance, so a paid row's remainingAmount never
        // counts here.
        val remainingAmount = installments.filter { it.status != "PAID" }.sumOf { it.remainingAmount }
        val installmentsPaidCount = installments.count { it.status == "PAID" }
        val installmentsUnpaidCount = installments.count { it.status != "PAID" }

        // Midnight of the current day in the default time zone, so an installment due earlier
        // today is not yet overdue.
        val now = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        // An installment is overdue when it is unpaid and either already marked OVERDUE or due
        // before today's midnight.
        val overdueInstallments = installments.filter { it.status != "PAID" && (it.status == "OVERDUE" || it.dueDate < now) }
        val overdueCount = overdueInstallments.size
        val overdueAmount = overdueInstallments.sumOf { it.remainingAmount }
        // Whole days between due date and midnight, truncated, so a due date 3.5 days back gives
        // 3; the result is clamped to 0, which is also the value when nothing is overdue.
        val maxDaysOverdue = (overdueInstallments.maxOfOrNull { 
            ((now - it.dueDate) / (1000 * 60 * 60 * 24)).toInt()
        } ?: 0).coerceAtLeast(0)

        // Upcoming means unpaid and due today or later; the earliest one supplies the next date
        // and amount, which become null and 0.0 when there is none.
        val upcomingInstallments = installments.filter { it.status != "PAID" && it.dueDate >= now }
        val nextInstallment = upcomingInstallments.minByOrNull { it.dueDate }

        // Checked in order: one row 20 days late, or two overdue rows, gives DEFAULTED; a single
        // row 3 days late gives OCCASIONALLY_LATE; nothing overdue gives COMMITTED.
        val rating = when {
            maxDaysOverdue > 15 || overdueCount >= 2 -> CustomerRating.DEFAULTED
            overdueCount == 1 || maxDaysOverdue > 0 -> CustomerRating.OCCASIONALLY_LATE
            else -> CustomerRating.COMMITTED
        }

        return CustomerFinancialSummary(
            totalContractAmount = totalContractAmount,
            totalPaidAmount = totalPaidAmount,
            remainingAmount = remainingAmount,
            installmentsPaidCount = installmentsPaidCount,
            installmentsUnpaidCount = installmentsUnpaidCount,
            overdueInstallmentsCount = overdueCount,
            upcomingInstallmentDate = nextInstallment?.dueDate,
            upcomingInstallmentAmount = nextInstallment?.remainingAmount ?: 0.0,
            overdueAmount = overdueAmount,
            daysOverdueLongest = maxDaysOverdue,
            rating = rating
        )
    }

    suspend fun createContract(
        contract: Contract, 
        customInstallmentSchedules: List<Pair<Long, Double>>? = null,
        prePaidCount: Int = 0,
        deductStock: Boolean = true,
        fixedInstallmentAmount: Double? = null
    ): Long {
        // The contract is inserted before any installment because every installment row needs the
        // returned contractId.
        val contractId = contractDao.insertContract(withoutLateFee(contract))
        val installments = mutableListOf<Installment>()
        val count = contract.installmentsCount
        val remaining = contract.remainingAmount
        // Even split of the financed remainder, so 900 over 3 gives 300 each; a count of zero
        // produces no rows because the loop below is empty.
        val baseInstallmentAmount = if (count > 0) remaining / count else 0.0
        
        // At least one installment always stays unpaid: with 6 installments a request for 10
        // pre-paid becomes 5, and a negative request becomes 0.
        val validPrePaid = prePaidCount.coerceIn(0, maxOf(0, count - 1))

        // Set first installment date. If there are pre-paid installments, set the first installment date accordingly in the past
        // so that the scheduled installments align properly with the provided firstInstallmentDate.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = contract.firstInstallmentDate }
        
        // Rewinds one period per pre-paid installment, so with a monthly interval and 2 pre-paid,
        // installments 1 and 2 fall two and one months before firstInstallmentDate and installment
        // 3 lands on it.
        if (validPrePaid > 0) {
            for (i in 1..validPrePaid) {
                when (contract.installmentInterval) {
                    "WEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, -7)
                    "BIWEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, -14)
                    else -> cal.add(java.util.Calendar.MONTH, -1)
                }
            }
        }

        val todayStart = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        for (i in 1..count) {
            val dueDate: Long
            val amount: Double
            
            // Custom entries supply both date and amount for the first installments; the calendar
            // only advances on the other branch.
            if (customInstallmentSchedules != null && i <= customInstallmentSchedules.size) {
                dueDate = customInstallmentSchedules[i - 1].first
                amount = customInstallmentSchedules[i - 1].second
            } else {
                dueDate = cal.timeInMillis
                // With a fixed amount the last installment takes the rounding difference: 1000
                // over 3 at 333.33 gives a final 1000 - 666.66 = 333.34, rounded to two decimals.
                amount = if (fixedInstallmentAmount != null) {
                    if (i == count) {
                        val remainder = remaining - (fixedInstallmentAmount * (count - 1))
                        Math.round(remainder * 100.0) / 100.0
                    } else {
                        fixedInstallmentAmount
                    }
                } else {
                    baseInstallmentAmount
                }
                
                when (contract.installmentInterval) {
                    "WEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, 7)
                    "BIWEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, 14)
                    else -> cal.add(java.util.Calendar.MONTH, 1)
                }
            }
            
            val isPrePaid = i <= validPrePaid
            // Pre-paid takes priority over the date check; otherwise a date before today's
            // midnight is stored as OVERDUE at creation time.
            val status = if (isPrePaid) "PAID" else if (dueDate < todayStart) "OVERDUE" else "UPCOMING"

            installments.add(
                Installment(
                    contractId = contractId,
                    customerId = contract.customerId,
                    installmentNumber = i,
                    dueDate = dueDate,
                    amountDue = amount,
                    paidAmount = if (isPrePaid) amount else 0.0,
                    remainingAmount = if (isPrePaid) 0.0 else amount,
                    status = status,
                    notes = if (isPrePaid) "مسدد قبل التسجيل" else ""
                )
            )
        }
        // All rows are written in one batch call after the loop finishes.
        installmentDao.insertInstallments(installments)

        // Deduct product stock only if permitted
        if (deductStock) {
            // Takes a single snapshot of the product list instead of observing it; first()
            // suspends until the flow emits once.
            val allProducts = productDao.getAllProducts().first()
            // Matching uses the trimmed, case-insensitive name and only the first hit; stock drops
            // by one but never below zero, and a missing product leaves all stock untouched.
            val matchedProduct = allProducts.find { it.name.trim().equals(contract.productName.trim(), ignoreCase = true) }
            if (matchedProduct != null && matchedProduct.stockQuantity > 0) {
                productDao.updateProduct(matchedProduct.copy(stockQuantity = matchedProduct.stockQuantity - 1))
            }
        }

        return contractId
    }
}
