/*
 * Drives the repository's jobs over a Room database: customer and contract lifecycles, spreading
 * payments, payoff, rescheduling and replacement. It also covers monthly installment contracts,
 * products, expenses, settings, JSON backup, CSV export, demo seeding and dashboard figures. The
 * default contract helper yields three installments of 300, 900 in all, and the worked figures
 * below build on that.
 */
package com.example.data.repository

import com.example.data.model.Expense
import com.example.data.model.InstallmentContract
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QestliRepositoryJobsTest : RepositoryTestBase() {

    @Test
    fun customerAddEditDeleteCascadesToContracts() = runBlocking {
        val id = customer("Ali")
        // Saving a customer with an existing id edits it in place, leaving one customer under the
        // new name.
        repo.saveCustomer(repo.getCustomerById(id)!!.copy(fullName = "Ali Hassan"))
        assertEquals(listOf("Ali Hassan"), repo.getAllCustomers().first().map { it.fullName })
        repo.createContract(contract(id))

        // Deleting the customer must also remove the contract created for them and its
        // installments.
        repo.deleteCustomer(repo.getCustomerById(id)!!)
        assertTrue(repo.getAllCustomers().first().isEmpty())
        assertTrue(repo.getAllContracts().first().isEmpty())
        assertTrue(repo.getAllInstallments().first().isEmpty())
    }

    @Test
    fun createContractStoresInstallmentsAndTakesOneFromStock() = runBlocking {
        repo.saveProduct(Product(name = "Phone", category = "Mobiles", cashPrice = 1000.0, installmentPrice = 1200.0, stockQuantity = 2))
        // The product name matches regardless of case and surrounding spaces, so " phone " finds
        // Phone and its stock drops from 2 to 1.
        val contractId = repo.createContract(contract(customer(), product = " phone "))

        val rows = installments(contractId)
        assertEquals(listOf(300.0, 300.0, 300.0), rows.map { it.originalAmount })
        assertTrue(rows.all { it.status == "UPCOMING" && it.remainingAmount == 300.0 })
        assertEquals(1, repo.getAllProducts().first().single().stockQuantity)
    }

    @Test
    fun paymentSpreadsOverUnpaidInstallmentsInDueOrder() = runBlocking {
        val customerId = customer()
        val contractId = repo.createContract(contract(customerId))

        // 450 fills installments in due order: 300 pays the first, the other 150 leaves 150 on the
        // second, and the third is untouched. The contract's 900 falls to 450, and a single
        // payment row records the whole sum.
        val receipt = repo.recordPayment(contractId, customerId, null, 450.0, "CASH", "", "")
        assertEquals(450.0, receipt.amount, 0.0)
        assertEquals(listOf("PAID", "PARTIAL", "UPCOMING"), installments(contractId).map { it.status })
        assertEquals(listOf(0.0, 150.0, 300.0), installments(contractId).map { it.remainingAmount })
        assertEquals(450.0, repo.getContractById(contractId)!!.remainingAmount, 0.0)
        assertEquals(1, repo.getPaymentsForContract(contractId).first().size)
    }

    @Test
    fun earlyPayoffClosesTheContractWithTheDiscount() = runBlocking {
        val customerId = customer()
        val contractId = repo.createContract(contract(customerId))
        repo.recordPayment(contractId, customerId, null, 300.0, "CASH", "", "")

        // After 300 is paid, 600 remains, and a 100 discount makes the payoff payment 500 and
        // closes every installment; an unknown contract id yields null instead of a record.
        val record = repo.earlyPayoffContract(contractId, 100.0, "CASH", "")!!
        assertEquals(500.0, record.amount, 0.0)
        assertTrue(installments(contractId).all { it.status == "PAID" && it.remainingAmount == 0.0 })
        val closed = repo.getContractById(contractId)!!
        assertEquals("PAID_OFF", closed.status)
        assertEquals(0.0, closed.remainingAmount, 0.0)
        assertNull(repo.earlyPayoffContract(9999, 0.0, "CASH", ""))
    }

    @Test
    fun rescheduleMovesOnlyUnpaidInstallments() = runBlocking {
        val customerId = customer()
        val contractId = repo.createContract(contract(customerId, first = date(2030, 1, 15)))
        repo.recordPayment(contractId, customerId, null, 300.0, "CASH", "", "")

        // Only the two unpaid installments move forward 2 months, from Feb 15 to Apr 15 and from
        // Mar 15 to May 15; the paid January one keeps its date.
        repo.rescheduleContract(contractId, 2)
        assertEquals(listOf(date(2030, 1, 15), date(2030, 4, 15), date(2030, 5, 15)), installments(contractId).map { it.dueDate })
        assertEquals(listOf("PAID", "UPCOMING", "UPCOMING"), installments(contractId).map { it.status })
    }

    @Test
    fun unpaidContractIsReplacedAndAPaidOnesInfoEdited() = runBlocking {
        val customerId = customer()
        val old = repo.getContractById(repo.createContract(contract(customerId)))!!

        // The unpaid contract is replaced in place: its id and contract number survive, and each
        // of the 4 installments is 900 / 4 = 225. With 1 as the last argument, the first
        // installment comes out PAID.
        assertTrue(repo.replaceContract(old, contract(customerId, count = 4).copy(contractNumber = "X"), 1))
        val replaced = repo.getContractById(old.id)!!
        assertEquals("C-$customerId", replaced.contractNumber)
        assertEquals(listOf("PAID", "UPCOMING", "UPCOMING", "UPCOMING"), installments(old.id).map { it.status })
        assertEquals(225.0, installments(old.id).first().originalAmount, 0.0)

        repo.recordPayment(old.id, customerId, null, 225.0, "CASH", "", "")
        // Once a payment exists, replaceContract refuses and the four installments stay;
        // descriptive fields still change through updateContractInfo.
        assertFalse(repo.replaceContract(replaced, replaced.copy(installmentsCount = 9), 0))
        assertEquals(4, installments(old.id).size)
        repo.updateContractInfo(old.id, "Tablet", "IMEI-1", "gift")
        val edited = repo.getContractById(old.id)!!
        assertEquals(listOf("Tablet", "IMEI-1", "gift"), listOf(edited.productName, edited.serialOrImei, edited.contractNotes))
    }

    @Test
    fun installmentContractGetsItsMonthlyScheduleAndAMonthToggles() = runBlocking {
        // A monthly amount of 0 is derived from the total, 1200 / 12 = 100 per month, and
        // months[1] falls one month after the March 5 start.
        val id = repo.saveInstallmentContract(
            InstallmentContract(totalAmount = 1200.0, installmentsCount = 12, monthlyInstallmentAmount = 0.0, startDate = date(2030, 3, 5))
        )
        repo.ensureMonthlyInstallmentsForContract(id)
        val months = repo.getMonthlyInstallmentsForContract(id).first()
        assertEquals(12, months.size)
        assertTrue(months.all { it.amount == 100.0 && !it.isPaid })
        assertEquals(date(2030, 4, 5), months[1].dueDate)

        // Marking a month paid stamps a paidDate, and marking it unpaid clears it again.
        repo.toggleMonthlyInstallmentPaidStatus(months[0].id, true)
        val paid = repo.getMonthlyInstallmentsForContract(id).first()[0]
        assertTrue(paid.isPaid)
        assertNotNull(paid.paidDate)
        repo.toggleMonthlyInstallmentPaidStatus(months[0].id, false)
        assertNull(repo.getMonthlyInstallmentsForContract(id).first()[0].paidDate)
    }

    @Test
    fun productsAndExpensesAreAddedEditedAndDeleted() = runBlocking {
        val productId = repo.saveProduct(Product(name = "TV", category = "Home", cashPrice = 5000.0, installmentPrice = 6000.0))
        repo.saveProduct(repo.getAllProducts().first().single().copy(cashPrice = 5500.0))
        assertEquals(5500.0, repo.getAllProducts().first().single { it.id == productId }.cashPrice, 0.0)
        repo.deleteProduct(repo.getAllProducts().first().single())
        assertTrue(repo.getAllProducts().first().isEmpty())

        val expenseId = repo.saveExpense(Expense(title = "Rent", amount = 800.0))
        // Saving with an existing id updates that row and returns the same id.
        assertEquals(expenseId, repo.saveExpense(Expense(id = expenseId, title = "Rent", amount = 900.0)))
        assertEquals(900.0, repo.getAllExpenses().first().single().amount, 0.0)
        repo.deleteExpense(repo.getAllExpenses().first().single())
        assertTrue(repo.getAllExpenses().first().isEmpty())
    }

    @Test
    fun shopSettingsAreReadWithDefaultsAndUpdated() = runBlocking {
        // Before any settings are saved the flow emits null, yet getSettings already returns a
        // filled-in default.
        assertNull(repo.getSettingsFlow().first())
        assertEquals("01023456789", repo.getSettings().shopPhone)

        repo.updateSettings(repo.getSettings().copy(shopName = "My Shop", isDarkMode = true))
        assertEquals("My Shop", repo.getSettings().shopName)
        assertTrue(repo.getSettingsFlow().first()!!.isDarkMode)
    }

    @Test
    fun jsonBackupExportsInspectsAndImportsBack() = runBlocking {
        val customerId = customer()
        val contractId = repo.createContract(contract(customerId))
        repo.recordPayment(contractId, customerId, null, 300.0, "CASH", "", "")
        repo.saveExpense(Expense(title = "Rent", amount = 800.0))
        repo.saveInstallmentContract(InstallmentContract(totalAmount = 600.0, installmentsCount = 2, monthlyInstallmentAmount = 300.0, customerId = customerId))
        // The export holds one customer, one contract with three installments, one payment, one
        // expense and a two-month installment contract.
        val json = repo.exportJsonBackup()

        val preview = repo.inspectJsonBackup(json)!!
        assertEquals(listOf(1, 1, 3, 1, 0, 1, 1), with(preview) {
            listOf(customersCount, contractsCount, installmentsCount, paymentsCount, productsCount, expensesCount, installmentContractsCount)
        })
        assertTrue(preview.hasSettings)

        // Import after clearing must restore the installment statuses, the payment and both
        // monthly rows of the installment contract.
        repo.clearAllData()
        assertTrue(repo.importJsonBackup(json))
        assertEquals(listOf("Ali"), repo.getAllCustomers().first().map { it.fullName })
        assertEquals(listOf("PAID", "UPCOMING", "UPCOMING"), installments(contractId).map { it.status })
        assertEquals(300.0, repo.getAllPayments().first().single().amount, 0.0)
        assertEquals(2, db.installmentContractDao().getAllMonthlyInstallments().first().size)

        // Pointing the contract at customer 999, who is not in the backup, breaks a reference.
        // Inspect then returns null and import returns false, and the data already stored stays as
        // it was.
        val broken = JSONObject(json).apply { getJSONArray("contracts").getJSONObject(0).put("customerId", 999) }.toString()
        assertNull(repo.inspectJsonBackup(broken))
        assertFalse(repo.importJsonBackup(broken))
        assertEquals(1, repo.getAllContracts().first().size)
    }

    @Test
    fun contractsCsvListsEachContractWithItsCustomerAndPaidTotal() = runBlocking {
        val customerId = customer("Mona")
        val contractId = repo.createContract(contract(customerId).copy(contractNumber = "Q-7"))
        repo.recordPayment(contractId, customerId, null, 300.0, "CASH", "", "")

        // The export begins with a byte order mark, stripped here; text fields are quoted and
        // amounts are not, so a plain comma split works for this row.
        val lines = repo.exportContractsCsv().removePrefix("\uFEFF").trim().lines()
        assertEquals(2, lines.size)
        val row = lines[1].split(",")
        assertEquals(listOf("\"Q-7\"", "\"Mona\"", "\"0100\"", "\"Phone\""), row.take(4))
        // Columns 7 and 8 hold 400.0 and 600.0; 600 is the 900 owed less the 300 paid.
        assertEquals(listOf("400.0", "600.0"), row.subList(7, 9))
    }

    @Test
    fun demoDataIsSeededAndAllDataCleared() = runBlocking {
        // Demo seeding produces fixed counts: 5 customers and contracts, 50 installments, 17
        // payments, 7 products and 5 expenses.
        repo.resetDemoData()
        assertEquals(5, repo.getAllCustomers().first().size)
        assertEquals(5, repo.getAllContracts().first().size)
        assertEquals(50, repo.getAllInstallments().first().size)
        assertEquals(17, repo.getAllPayments().first().size)
        assertEquals(7, repo.getAllProducts().first().size)
        assertEquals(5, repo.getAllExpenses().first().size)

        // Clearing empties the data tables but keeps a settings row.
        repo.clearAllData()
        assertTrue(repo.getAllCustomers().first().isEmpty())
        assertTrue(repo.getAllInstallments().first().isEmpty())
        assertTrue(repo.getAllProducts().first().isEmpty())
        assertNotNull(repo.getSettingsFlow().first())
    }

    @Test
    fun dashboardFiguresComeFromStoredRows() = runBlocking {
        val customerId = customer()
        // Due dates of three days ago, now and 30 days ahead give one overdue installment and one
        // due today, each 300.
        val schedule = listOf(daysFromNow(-3) to 300.0, System.currentTimeMillis() to 300.0, daysFromNow(30) to 300.0)
        val contractId = repo.createContract(contract(customerId), schedule)
        // The payment goes straight through the DAO and skips the spreading that recordPayment
        // does. Installments stay unpaid, so outstanding remains 900 while today's collections
        // count the 50.
        db.paymentDao().insertPayment(PaymentRecord(receiptNumber = "R", contractId = contractId, customerId = customerId, amount = 50.0))

        val stats = repo.getDashboardStats().first()
        assertEquals(900.0, stats.totalRemainingOutstanding, 0.0)
        assertEquals(50.0, stats.collectedToday, 0.0)
        assertEquals(1, stats.activeCustomersCount)
        assertEquals(1, stats.activeContractsCount)
        assertEquals(1, stats.dueTodayCount)
        assertEquals(1, stats.overdueCount)
        assertEquals(300.0, stats.totalOverdueAmount, 0.0)
    }
}
