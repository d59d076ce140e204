/*
 * Checks the view model's derived lists against rows inserted straight through the DAOs: filtered
 * customers, customer detail contracts, today's collection items and installment alerts. It also
 * checks the contract-edit state. Times are built from today's local midnight plus or minus whole
 * days or a few hours, so each case lands on a known side of a day boundary. The await extension
 * keeps a collector on a flow and runs the main looper until the value matches, because the view
 * model's coroutines resume there.
 */
package com.example.ui.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.CustomerRating
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.installAndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class QestliViewModelTest {
    /**
     * Milliseconds in a day, 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * Local midnight at the start of today. The due dates below are offsets from it.
     */
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    private lateinit var db: AppDatabase
    private lateinit var vm: QestliViewModel

    @Before
    fun setUp() {
        installAndroidKeyStoreStandIn()
        db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        vm = QestliViewModel(ApplicationProvider.getApplicationContext())
    }

    /** Subscribes to a view-model flow and runs the main looper until the value meets [ok]. */
    private fun <T> StateFlow<T>.await(ok: (T) -> Boolean): T {
        // The collector stays attached for the whole wait. It is cancelled in finally, whether the
        // value matched or the wait failed.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { collect {} }
        try {
            // Up to 300 rounds with a 10 ms sleep each, about three seconds plus looper time,
            // before giving up.
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                if (ok(value)) return value
                Thread.sleep(10)
            }
            // The message carries the last value seen, to show how far the flow got.
            throw AssertionError("flow never matched, last value: $value")
        } finally {
            job.cancel()
        }
    }

    private fun customer(name: String, phone: String) = runBlocking {
        db.customerDao().insertCustomer(Customer(fullName = name, phone = phone))
    }

    /**
     * Every contract is 1,000 cash plus 200 profit, 1,200 in all, with 100 down and 1,100 left
     * over four installments.
     */
    private fun contract(customerId: Long, number: String, status: String = "ACTIVE") = runBlocking {
        db.contractDao().insertContract(
            Contract(
                contractNumber = number, customerId = customerId, productName = "Phone", cashPrice = 1000.0,
                downPayment = 100.0, profitRate = 20.0, profitAmount = 200.0, totalAmount = 1200.0,
                remainingAmount = 1100.0, installmentsCount = 4, firstInstallmentDate = today, status = status
            )
        )
    }

    /**
     * Each installment is 275, a quarter of the 1,100 left. A PAID one is stored fully paid, and
     * any other status keeps all 275 outstanding.
     */
    private fun installment(contractId: Long, customerId: Long, n: Int, due: Long, status: String = "UPCOMING") =
        runBlocking {
            db.installmentDao().insertInstallment(
                Installment(
                    contractId = contractId, customerId = customerId, installmentNumber = n, dueDate = due,
                    originalAmount = 275.0, status = status, paidAmount = if (status == "PAID") 275.0 else 0.0,
                    remainingAmount = if (status == "PAID") 0.0 else 275.0
                )
            )
        }

    @Test
    fun filteredCustomersBySearchTextAndEachFilter() {
        val ahmed = customer("Ahmed Ali", "0100111")
        val c1 = contract(ahmed, "QS-100")
        // Three days late makes Ahmed overdue, and two hours after midnight makes installment 2
        // due today.
        installment(c1, ahmed, 1, today - 3 * day)
        installment(c1, ahmed, 2, today + 2 * 60 * 60 * 1000)
        val mona = customer("Mona", "0122333")
        val c2 = contract(mona, "QS-200", status = "PAID_OFF")
        installment(c2, mona, 1, today - 40 * day, status = "PAID")
        // Sami has no contract, so only the ALL filter lists him.
        customer("Sami", "0155444")

        fun names() = vm.filteredCustomers.value.map { it.customer.fullName }.sorted()
        vm.filteredCustomers.await { it.size == 3 }
        val meta = vm.filteredCustomers.value.first { it.customer.id == ahmed }
        assertEquals(1, meta.activeContractsCount)
        assertEquals(1, meta.summary.overdueInstallmentsCount)
        assertEquals(3, meta.summary.maxOverdueDays)
        assertEquals(CustomerRating.OCCASIONALLY_LATE, meta.summary.rating)

        // Lowercase "ahmed" finds "Ahmed Ali", so the name search ignores case.
        vm.setSearchQuery("ahmed")
        vm.filteredCustomers.await { it.size == 1 }
        assertEquals(listOf("Ahmed Ali"), names())
        // "qs-2" finds Mona through her contract number QS-200, so the search also covers contract
        // numbers.
        vm.setSearchQuery("qs-2")
        vm.filteredCustomers.await { it.size == 1 && it[0].customer.id == mona }
        // A phone prefix finds Sami, who has no contract.
        vm.setSearchQuery("0155")
        vm.filteredCustomers.await { it.size == 1 && it[0].customer.fullName == "Sami" }

        // Clearing the query lets each filter be judged on all three customers.
        vm.setSearchQuery("")
        val expected = mapOf(
            CustomerFilter.ALL to listOf("Ahmed Ali", "Mona", "Sami"),
            CustomerFilter.OVERDUE to listOf("Ahmed Ali"),
            CustomerFilter.DUE_TODAY to listOf("Ahmed Ali"),
            CustomerFilter.PAID_OFF to listOf("Mona")
        )
        for ((filter, who) in expected) {
            vm.setCustomerFilter(filter)
            vm.filteredCustomers.await { list -> list.map { it.customer.fullName }.sorted() == who }
        }
    }

    @Test
    fun customerDetailShowsOnlyTheCustomerOpenedLast() {
        val a = customer("A", "1")
        contract(a, "QS-A1")
        val b = customer("B", "2")
        contract(b, "QS-B1")
        vm.selectCustomer(Customer(id = a, fullName = "A", phone = "1"))
        vm.customerContracts.await { list -> list.map { it.contractNumber } == listOf("QS-A1") }
        vm.selectCustomer(Customer(id = b, fullName = "B", phone = "2"))
        vm.customerContracts.await { list -> list.map { it.contractNumber } == listOf("QS-B1") }

        // A change to the first customer's data then reaches no collector of the detail lists.
        val seen = mutableListOf<List<Contract>>()
        // Unconfined runs the collector as soon as each value is set. It records every emission
        // from here on, starting with B's current list.
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { vm.customerContracts.collect { seen += it } }
        contract(a, "QS-A2")
        contract(b, "QS-B2")
        vm.customerContracts.await { list -> list.size == 2 }
        // Extra looper rounds, after B's list is complete, give any late emission from A's new
        // contract time to arrive.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        recorder.cancel()
        // Every contract recorded belongs to B, so A's new contract never reached the detail list.
        assertTrue(seen.flatten().all { it.customerId == b })
        assertEquals(listOf("QS-B1", "QS-B2"), vm.customerContracts.value.map { it.contractNumber }.sorted())
    }

    @Test
    fun todayCollectionListsOverdueThenDueToday() {
        val a = customer("A", "1")
        val c = contract(a, "QS-1")
        // Installments 1 and 3 are 5 and 2 days late, 2 is due an hour after midnight, 4 is three
        // days ahead and 5 is paid, so three are listed.
        installment(c, a, 1, today - 5 * day)
        installment(c, a, 2, today + 60 * 60 * 1000)
        installment(c, a, 3, today - 2 * day)
        installment(c, a, 4, today + 3 * day)
        installment(c, a, 5, today - 9 * day, status = "PAID")

        val items = vm.todayCollectionItems.await { it.size == 3 }
        // The most overdue comes first, then the one due today with 0 overdue days.
        assertEquals(listOf(1, 3, 2), items.map { it.installment.installmentNumber })
        assertEquals(listOf(5, 2, 0), items.map { it.overdueDays })
        assertEquals(listOf(true, true, false), items.map { it.isOverdue })
        assertTrue(items.all { it.customer.id == a && it.contract.id == c })
    }

    @Test
    fun installmentAlertsFromBothContractKindsWithSeverities() {
        val a = customer("A", "1")
        val c = contract(a, "QS-1")
        // The legacy installments are 4 days late, due today, 3 days and one second ahead, 10 days
        // ahead, and paid. The last two raise no alert.
        installment(c, a, 1, today - 4 * day)
        installment(c, a, 2, today + 5 * 60 * 60 * 1000)
        installment(c, a, 3, today + 3 * day + 1000)
        installment(c, a, 4, today + 10 * day)
        installment(c, a, 5, today - 20 * day, status = "PAID")
        runBlocking {
            val ic = db.installmentContractDao().insertInstallmentContract(
                InstallmentContract(totalAmount = 900.0, installmentsCount = 3, monthlyInstallmentAmount = 300.0, customerId = a)
            )
            // The monthly installments are 1 day late, 1 day and one second ahead, and paid. The
            // paid one raises no alert.
            db.installmentContractDao().insertMonthlyInstallments(
                listOf(
                    ContractMonthlyInstallment(installmentContractId = ic, installmentNumber = 1, dueDate = today - day, amount = 300.0),
                    ContractMonthlyInstallment(installmentContractId = ic, installmentNumber = 2, dueDate = today + day + 1000, amount = 300.0),
                    ContractMonthlyInstallment(installmentContractId = ic, installmentNumber = 3, dueDate = today - 2 * day, amount = 300.0, isPaid = true)
                )
            )
        }

        val alerts = vm.installmentAlerts.await { it.size == 5 }
        // Overdue alerts come first, most days late first, then the one due today, then upcoming
        // ones, nearest first. The extra second on the upcoming dates does not change their
        // whole-day count.
        assertEquals(
            listOf(
                InstallmentAlertSeverity.OVERDUE to 4, InstallmentAlertSeverity.OVERDUE to 1,
                InstallmentAlertSeverity.DUE_TODAY to 0, InstallmentAlertSeverity.UPCOMING_SOON to 1,
                InstallmentAlertSeverity.UPCOMING_SOON to 3
            ),
            alerts.map { it.severity to it.daysDelta }
        )
        assertEquals(
            listOf(true, false, true, false, true),
            alerts.map { it.source is InstallmentAlertSource.LegacyContractInstallment }
        )
        // Each amount comes from its source: 275 per legacy installment and 300 per monthly one.
        assertEquals(listOf(275.0, 300.0, 275.0, 300.0, 275.0), alerts.map { it.amount })
        // The monthly contract was given customer A, so its alerts carry the same name.
        assertTrue(alerts.all { it.customerName == "A" })
    }

    @Test
    fun derivedListRulesAtTheirEdges() {
        val a = customer("A", "1")
        val c = contract(a, "QS-1")
        // This one is flagged OVERDUE though it is due in two days. The alerts below report it as
        // one day late.
        installment(c, a, 1, today + 2 * day, status = "OVERDUE")
        // One millisecond short of eight days counts as 7 and is the last upcoming alert. The one
        // due at exactly eight days is left out.
        installment(c, a, 2, today + 8 * day - 1)
        installment(c, a, 3, today + 8 * day)
        runBlocking {
            // PARTIAL status with nothing left to pay, so this one raises no alert.
            db.installmentDao().insertInstallment(
                Installment(contractId = c, customerId = a, installmentNumber = 4, dueDate = today + 3 * day,
                    originalAmount = 275.0, paidAmount = 275.0, remainingAmount = 0.0, status = "PARTIAL")
            )
            // A monthly contract with no customer, due today, is listed with the fallback name and
            // an empty phone.
            val ic = db.installmentContractDao().insertInstallmentContract(
                InstallmentContract(totalAmount = 300.0, installmentsCount = 1, monthlyInstallmentAmount = 300.0)
            )
            db.installmentContractDao().insertMonthlyInstallment(
                ContractMonthlyInstallment(installmentContractId = ic, installmentNumber = 1, dueDate = today, amount = 300.0)
            )
        }
        val b = customer("B", "2")
        val cb = contract(b, "QS-2")
        installment(cb, b, 1, today - 20 * day)

        // A status flag counts over the date, with at least one day late; a settled remainder
        // raises no alert; the upcoming window ends with the seventh day.
        val alerts = vm.installmentAlerts.await { it.size == 4 }
        assertEquals(
            listOf("B" to 20, "A" to 1, "عميل غير محدد" to 0, "A" to 7),
            alerts.map { it.customerName to it.daysDelta }
        )
        assertEquals(InstallmentAlertSeverity.OVERDUE, alerts[1].severity)
        assertEquals(InstallmentAlertSeverity.UPCOMING_SOON, alerts[3].severity)
        assertEquals("", alerts[2].customerPhone)

        val due = vm.todayCollectionItems.await { it.size == 2 }
        // Only the two late ones are listed: B's at 20 days and the flagged installment at 1. The
        // unowned monthly installment due today does not appear.
        assertEquals(listOf(20, 1), due.map { it.overdueDays })

        // One flagged installment not yet due is late by zero days; 20 days late is defaulted.
        val rated = vm.filteredCustomers.await { it.size == 2 }.associate { it.customer.fullName to it.summary }
        assertEquals(0, rated.getValue("A").maxOverdueDays)
        assertEquals(CustomerRating.OCCASIONALLY_LATE, rated.getValue("A").rating)
        assertEquals(CustomerRating.DEFAULTED, rated.getValue("B").rating)

        // Editing: installments paid without a date are the pre-paid ones, the first other one
        // gives the date the remaining schedule starts from.
        val cont = runBlocking { db.contractDao().getContractById(c)!! }
        // Entries 1 and 2 are paid with no paidDate and give the pre-paid count 2. Entry 3 is paid
        // with a date and gives the start date 30, as the request below expects.
        val ins = listOf(
            Installment(id = 1, contractId = c, customerId = a, installmentNumber = 2, dueDate = 20, originalAmount = 1.0, status = "PAID"),
            Installment(id = 2, contractId = c, customerId = a, installmentNumber = 1, dueDate = 10, originalAmount = 1.0, status = "PAID"),
            Installment(id = 3, contractId = c, customerId = a, installmentNumber = 3, dueDate = 30, originalAmount = 1.0, status = "PAID", paidDate = 5),
            Installment(id = 4, contractId = c + 1, customerId = a, installmentNumber = 1, dueDate = 1, originalAmount = 1.0)
        )
        // Starting the edit both stores the request and switches to the contract form.
        vm.startEditContract(cont, ins)
        assertEquals(ContractEditRequest(cont, 2, 30), vm.editingContract.value)
        assertEquals(AppScreen.CREATE_CONTRACT, vm.currentScreen.value)
        // Navigating to the customers screen drops the pending edit.
        vm.navigateTo(AppScreen.CUSTOMERS)
        assertEquals(null, vm.editingContract.value)
    }
}
