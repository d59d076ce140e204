/*
 * Checks repository business rules against the in-memory database that RepositoryTestBase
 * prepares. Late fees are forced to zero on save, in settings and in the export. A payment goes to
 * a chosen installment before the rest, and customer summaries count overdue rows. Schedules step
 * by month or week and clamp month-end days. Each test builds data through repo, then reads it
 * back through repo or straight from the DAOs to see what was really stored.
 */
package com.example.data.repository

import com.example.data.model.CustomerRating
import com.example.data.model.InstallmentContract
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QestliRepositoryRulesTest : RepositoryTestBase() {

    @Test
    fun lateFeesAreNeverStoredShownOrExported() = runBlocking {
        // The contract asks for a PERCENT rule of 5.0, but the stored row comes back as NONE with
        // 0.0, so createContract overwrites the fee fields it is given.
        val contractId = repo.createContract(contract(customer()).copy(lateFeeRule = "PERCENT", lateFeeAmount = 5.0))
        val stored = db.contractDao().getContractById(contractId)!!
        assertEquals("NONE" to 0.0, stored.lateFeeRule to stored.lateFeeAmount)

        repo.updateSettings(repo.getSettings().copy(defaultLateFee = 25.0))
        assertEquals(0.0, db.settingsDao().getSettings()!!.defaultLateFee, 0.0)
        // The export is parsed as JSON so the test reads the settings object and the first
        // contract as they were written out, not as the models hold them.
        val exported = JSONObject(repo.exportJsonBackup())
        assertEquals(0.0, exported.getJSONObject("settings").getDouble("defaultLateFee"), 0.0)
        assertEquals("NONE", exported.getJSONArray("contracts").getJSONObject(0).getString("lateFeeRule"))
    }

    @Test
    fun paymentGoesToTheChosenInstallmentFirstAndAnOverpaymentClosesTheContract() = runBlocking {
        val customerId = customer()
        val contractId = repo.createContract(contract(customerId))
        val third = installments(contractId)[2]

        // With three installments of 300, paying 400 on the third pays it off (300). The leftover
        // 100 goes to the first, leaving 200, 300 and 0 remaining, and the second is untouched.
        repo.recordPayment(contractId, customerId, third.id, 400.0, "CASH", "", "")
        assertEquals(listOf(200.0, 300.0, 0.0), installments(contractId).map { it.remainingAmount })
        assertEquals(listOf("PARTIAL", "UPCOMING", "PAID"), installments(contractId).map { it.status })

        // A null installment id spreads the payment over the open rows. 1000 against the 500 still
        // owed fills every row to 300 and closes the contract with nothing remaining.
        repo.recordPayment(contractId, customerId, null, 1000.0, "CASH", "", "")
        assertEquals(listOf(300.0, 300.0, 300.0), installments(contractId).map { it.paidAmount })
        val closed = repo.getContractById(contractId)!!
        assertEquals("PAID_OFF" to 0.0, closed.status to closed.remainingAmount)
        assertEquals(CustomerRating.COMMITTED, repo.getCustomerFinancialSummary(customerId).first().rating)
    }

    @Test
    fun overdueInstallmentsSetTheCustomerSummaryAndRating() = runBlocking {
        val customerId = customer()
        val schedule = listOf(daysFromNow(-20) to 300.0, daysFromNow(-2) to 300.0, daysFromNow(15) to 300.0)
        // The explicit schedule replaces the generated one. Two rows of 300 are already past due
        // and one falls fifteen days ahead.
        repo.createContract(contract(customerId), schedule)

        val summary = repo.getCustomerFinancialSummary(customerId).first()
        // Paid is 100 because the down payment counts toward it. Overdue is the two past rows, 2 x
        // 300 = 600, and the next date is the only future row.
        assertEquals(listOf(1000.0, 100.0, 900.0), listOf(summary.totalPurchased, summary.totalPaid, summary.totalRemaining))
        assertEquals(2, summary.overdueInstallmentsCount)
        assertEquals(600.0, summary.overdueAmount, 0.0)
        assertEquals(schedule[2].first, summary.nextInstallmentDate)
        assertEquals(CustomerRating.DEFAULTED, summary.rating)
    }

    @Test
    fun scheduleDatesFollowTheIntervalAndClampToShortMonths() = runBlocking {
        val customerId = customer()
        // 2031 is not a leap year, so January 31 clamps to February 28. The third date is March 28
        // rather than 31, so the clamped day carries into later months.
        val monthly = repo.createContract(contract(customerId, first = date(2031, 1, 31)))
        assertEquals(listOf(date(2031, 1, 31), date(2031, 2, 28), date(2031, 3, 28)), installments(monthly).map { it.dueDate })

        val weekly = repo.createContract(contract(customerId, first = date(2031, 1, 1)).copy(installmentInterval = "WEEKLY"))
        assertEquals(listOf(date(2031, 1, 1), date(2031, 1, 8), date(2031, 1, 15)), installments(weekly).map { it.dueDate })

        // Pre-paid installments fall before the first date; at least one stays unpaid.
        val prePaid = repo.createContract(contract(customerId, first = date(2031, 5, 10)), prePaidCount = 5, fixedInstallmentAmount = 333.33)
        // A pre-paid count of five against three rows gives two PAID rows, dated one and two
        // months before May 10.
        assertEquals(listOf(date(2031, 3, 10), date(2031, 4, 10), date(2031, 5, 10)), installments(prePaid).map { it.dueDate })
        assertEquals(listOf("PAID", "PAID", "UPCOMING"), installments(prePaid).map { it.status })
        // The 900 left is split at the fixed 333.33, and the last row takes what remains: 900 - 2
        // x 333.33 = 233.34.
        assertEquals(listOf(333.33, 333.33, 233.34), installments(prePaid).map { it.originalAmount })

        // A plan saved through saveInstallmentContract follows the same month-end clamping as a
        // contract.
        val planId = repo.saveInstallmentContract(
            InstallmentContract(totalAmount = 300.0, installmentsCount = 3, monthlyInstallmentAmount = 0.0, startDate = date(2031, 1, 31))
        )
        assertEquals(listOf(date(2031, 1, 31), date(2031, 2, 28), date(2031, 3, 28)), repo.getMonthlyInstallmentsForContract(planId).first().map { it.dueDate })
    }
}
