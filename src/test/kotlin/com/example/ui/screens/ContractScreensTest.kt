/*
 * Drives the contract screens through Compose under Robolectric, against the app's database and
 * view model, and checks what each user action stores. Every test clears all tables, creates a
 * fresh QestliViewModel and one customer, then sets content and acts through test tags or visible
 * text. Saving runs through the view model's coroutines and Room, so results are read back by
 * polling with waitFor until the expected rows or screen appear. Some tests compose the overlays
 * or screen switch themselves, so dialogs and navigation run without the full app shell.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QestliViewModel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.installAndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h640dp")
class ContractScreensTest {
    @get:Rule
    val rule = createComposeRule()
    private lateinit var db: AppDatabase
    private lateinit var vm: QestliViewModel
    /**
     * Set in setUp to the id of the customer inserted before every test.
     */
    private var customerId = 0L

    @Before
    fun setUp() {
        installAndroidKeyStoreStandIn()
        db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        // Runs on the IO dispatcher because Room rejects clearAllTables on the main thread, and
        // every test then starts from empty tables.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // The view model is built after the tables are cleared, so its flows start from an empty
        // database.
        vm = QestliViewModel(ApplicationProvider.getApplicationContext())
        customerId = runBlocking { db.customerDao().insertCustomer(Customer(fullName = "Ali", phone = "0100")) }
    }

    /** Lets the view model's coroutines and Room run until [read] gives a value that meets [ok]. */
    private fun <T> waitFor(read: suspend () -> T, ok: (T) -> Boolean): T {
        // Up to 300 rounds, each idling Compose and then sleeping 10 ms, so the sleeps alone give
        // at least three seconds before failing.
        repeat(300) {
            rule.waitForIdle()
            val value = runBlocking { read() }
            if (ok(value)) return value
            Thread.sleep(10)
        }
        // On timeout the last read value goes into the message, which shows how far the state got.
        throw AssertionError("never reached: " + runBlocking { read() })
    }

    /**
     * Counts matching nodes without asserting, so a tag that has not appeared yet gives 0 instead
     * of failing.
     */
    private fun waitForTag(tag: String) = waitFor({ rule.onAllNodesWithTag(tag).fetchSemanticsNodes().size }) { it > 0 }

    /**
     * Sorted by installmentNumber, so index 0 is the first installment whatever order the DAO
     * returns.
     */
    private fun installments() = runBlocking { db.installmentDao().getAllInstallments().first() }.sortedBy { it.installmentNumber }

    private fun storedContract(): Contract {
        // Created through the repository so a schedule is generated: 900 over 3 gives three rows
        // of 300, the first due a month from now. The contract is then reloaded from the database.
        val id = runBlocking {
            vm.repository.createContract(
                Contract(
                    contractNumber = "QST-1", customerId = customerId, productName = "Phone", cashPrice = 1000.0,
                    downPayment = 100.0, profitRate = 0.0, profitAmount = 0.0, totalAmount = 1000.0,
                    remainingAmount = 900.0, installmentsCount = 3,
                    firstInstallmentDate = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.timeInMillis
                )
            )
        }
        return runBlocking { vm.repository.getContractById(id)!! }
    }

    @Test
    fun createContractRefusesMissingCustomerOrPriceAndStoresTheComputedInstallments() {
        rule.setContent { QestliAppTheme { CreateContractScreen(vm) } }
        // Saving an empty form stops at the customer check first and shows that message in
        // contract_error.
        rule.onNodeWithTag("contract_save_button").performScrollTo().performClick()
        rule.onNodeWithTag("contract_error").assertTextEquals("يرجى اختيار العميل")

        // The customer chips load asynchronously, so the chip is waited for before it is clicked.
        waitForTag("customer_chip_$customerId")
        rule.onNodeWithTag("customer_chip_$customerId").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("contract_product_name").performScrollTo().performTextInput("Phone")
        rule.onNodeWithTag("contract_save_button").performScrollTo().performClick()
        rule.onNodeWithTag("contract_error").assertTextEquals("يرجى إدخال سعر الكاش")
        // The price check fails before anything is written, so no contract exists yet.
        assertEquals(0, runBlocking { db.contractDao().getAllContracts().first() }.size)

        rule.onNodeWithTag("contract_cash_price").performScrollTo().performTextInput("10000")
        rule.onNodeWithTag("contract_down_payment").performScrollTo().performTextInput("2000")
        // Replacement rather than input, so the profit field holds exactly 25 whatever text it
        // started with.
        rule.onNodeWithTag("contract_profit").performScrollTo().performTextReplacement("25")
        rule.onNodeWithTag("contract_count").performScrollTo().performTextInput("4")
        rule.onNodeWithTag("contract_save_button").performScrollTo().performClick()

        // Cash 10000, down 2000 and 25 percent profit on the 8000 financed give profit 2000, total
        // 12000 and remaining 10000. That makes four installments of 2500.
        val rows = waitFor({ db.installmentDao().getAllInstallments().first() }) { it.size == 4 }
        assertEquals(List(4) { 2500.0 }, rows.map { it.originalAmount })
        val contract = runBlocking { db.contractDao().getAllContracts().first() }.single()
        assertEquals(listOf(2000.0, 12000.0, 10000.0), listOf(contract.profitAmount, contract.totalAmount, contract.remainingAmount))
        assertEquals(customerId, contract.customerId)
    }

    @Test
    fun profitAsAnAmountAndAFixedInstallmentPutTheRemainderOnTheLastPayment() {
        rule.setContent { QestliAppTheme { CreateContractScreen(vm) } }
        waitForTag("customer_chip_$customerId")
        rule.onNodeWithTag("customer_chip_$customerId").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("contract_product_name").performScrollTo().performTextInput("TV")
        rule.onNodeWithTag("contract_cash_price").performScrollTo().performTextInput("1000")
        // Switches the profit field from a rate to a fixed amount.
        rule.onNodeWithText("مبلغ ربح ثابت").performScrollTo().performClick()
        rule.onNodeWithTag("contract_profit").performScrollTo().performTextReplacement("50")
        rule.onNodeWithTag("contract_fixed_installment").performScrollTo().performTextInput("200")
        rule.onNodeWithTag("contract_save_button").performScrollTo().performClick()

        // Cash 1000, no down payment and a profit of 50 leave 1050 owed. At 200 each that is four
        // rows of 200 and a last row of 250 that takes the remainder, not a sixth row of 50. The
        // rate is recorded as 50 / 1000 = 5 percent.
        val rows = waitFor({ installments() }) { it.size == 5 }
        assertEquals(listOf(200.0, 200.0, 200.0, 200.0, 250.0), rows.map { it.originalAmount })
        val contract = runBlocking { db.contractDao().getAllContracts().first() }.single()
        assertEquals(listOf(50.0, 5.0, 1050.0), listOf(contract.profitAmount, contract.profitRate, contract.remainingAmount))
    }

    @Test
    fun editingAnUnpaidContractReplacesItsSchedule() {
        val old = storedContract()
        // startEditContract gets the contract and its current rows before the screen is composed,
        // so the form opens in edit mode with the contract number in its title.
        vm.startEditContract(old, installments())
        rule.setContent { QestliAppTheme { CreateContractScreen(vm) } }
        rule.onNodeWithText("تعديل العقد QST-1").assertExists()

        // Only the count changes: 900 over 6 gives six rows of 150 in place of the three of 300.
        rule.onNodeWithTag("contract_count").performScrollTo().performTextReplacement("6")
        rule.onNodeWithTag("contract_save_button").performScrollTo().performClick()

        val rows = waitFor({ db.installmentDao().getAllInstallments().first() }) { it.size == 6 }
        assertEquals(List(6) { 150.0 }, rows.map { it.originalAmount })
        val contract = runBlocking { db.contractDao().getAllContracts().first() }.single()
        // The single contract keeps its id and number, so the edit updated the row in place rather
        // than adding one.
        assertEquals(listOf(old.id.toString(), "QST-1", "6"), listOf(contract.id.toString(), contract.contractNumber, contract.installmentsCount.toString()))
        // After saving, the view model moves to the customer detail screen.
        waitFor({ vm.currentScreen.value }) { it == AppScreen.CUSTOMER_DETAIL }
    }

    @Test
    fun installmentContractIsRecordedAndAMonthMarkedPaidFromItsSchedule() {
        // Shows the schedule screen once the view model switches to CONTRACT_INSTALLMENTS and the
        // form otherwise, so clicking a saved plan can move between them.
        rule.setContent {
            QestliAppTheme {
                val screen by vm.currentScreen.collectAsState()
                if (screen == AppScreen.CONTRACT_INSTALLMENTS) ContractInstallmentsScreen(vm) else InstallmentContractFormScreen(vm)
            }
        }
        rule.onNodeWithTag("ic_total").performScrollTo().performTextInput("1200")
        rule.onNodeWithTag("ic_count").performScrollTo().performTextInput("12")
        rule.onNodeWithTag("ic_save_button").performScrollTo().performClick()
        // The saved plan is read straight from the DAO once exactly one exists.
        val id = waitFor({ db.installmentContractDao().getAllInstallmentContracts().first() }) { it.size == 1 }.single().id
        val months = runBlocking { db.installmentContractDao().getMonthlyInstallmentsForContractSync(id) }
        // 1200 over 12 with no monthly amount entered gives twelve months of 100.
        assertEquals(List(12) { 100.0 }, months.map { it.amount })

        // The plan's card shows only after the view model's list flow has it, so that list is
        // waited for before scrolling.
        waitFor({ vm.allInstallmentContractsWithCustomer.value.size }) { it == 1 }
        // The saved card may sit outside the visible part of the list, so the list scrolls to it
        // first.
        rule.onNodeWithTag("ic_list").performScrollToNode(hasTestTag("saved_contract_$id"))
        rule.onNodeWithTag("saved_contract_$id").performClick()
        waitForTag("monthly_paid_1")
        rule.onNodeWithTag("monthly_paid_1").performClick()

        val stored = waitFor({ db.installmentContractDao().getMonthlyInstallmentsForContractSync(id) }) { rows -> rows.any { it.isPaid } }
        // Only month 1 is paid and the other eleven stay unpaid, and the paid counter on screen
        // then shows one.
        assertEquals(listOf(1), stored.filter { it.isPaid }.map { it.installmentNumber })
        waitFor({ rule.onAllNodesWithText("مدفوع (1)").fetchSemanticsNodes().size }) { it == 1 }
    }

    @Test
    fun paymentThroughTheDialogShowsTheReceiptOfTheStoredPayment() {
        val contract = storedContract()
        rule.setContent {
            QestliAppTheme {
                // The payment and receipt overlays as MainAppContent draws them.
                val showPaymentDialog by vm.showPaymentDialog.collectAsState()
                val targetContract by vm.targetPaymentContract.collectAsState()
                val targetInstallment by vm.targetPaymentInstallment.collectAsState()
                val activeReceipt by vm.activeReceipt.collectAsState()
                val selectedCustomer by vm.selectedCustomer.collectAsState()
                val settings by vm.settings.collectAsState()
                // The dialog shows only while the flag is set and a contract is targeted. Its
                // confirm callback records the payment with the targeted installment id, or null
                // when there is none.
                if (showPaymentDialog && targetContract != null) {
                    PaymentDialog(targetContract!!, targetInstallment, { vm.closePaymentDialog() }) { amount, method, ref, notes ->
                        vm.recordPayment(targetContract!!.id, targetContract!!.customerId, targetInstallment?.id, amount, method, ref, notes)
                    }
                }
                // The receipt overlay appears once recording the payment has set activeReceipt.
                if (activeReceipt != null) ReceiptDialog(activeReceipt!!, selectedCustomer, settings) { vm.closeReceiptDialog() }
            }
        }
        // The dialog opens on the first installment of 300, and confirming without editing pays
        // that installment's amount.
        vm.openPaymentDialog(contract, installments().first())
        rule.onNodeWithText("تأكيد وإصدار الإيصال", substring = true).performClick()

        waitForTag("receipt_number")
        // Exactly one payment is stored, of 300, and it marks the first installment PAID.
        val payment = runBlocking { db.paymentDao().getAllPayments().first() }.single()
        assertEquals(300.0, payment.amount, 0.001)
        assertEquals("PAID", installments().first().status)
        // The receipt shows the stored payment's number and formatted amount, along with the
        // customer's name.
        rule.onNodeWithTag("receipt_number").assertTextEquals(payment.receiptNumber)
        rule.onNodeWithTag("receipt_amount").assertTextEquals(ArabicFormatters.formatEgp(300.0))
        rule.onNodeWithText("Ali").assertExists()
    }
}
