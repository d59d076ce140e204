package com.example.ui.screens

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QestliViewModel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.installAndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class CustomerScreensTest {
    @get:Rule
    val rule = createComposeRule()
    private lateinit var db: AppDatabase
    private lateinit var vm: QestliViewModel
    private val day = 24L * 60 * 60 * 1000
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Before
    fun setUp() {
        installAndroidKeyStoreStandIn()
        db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        vm = QestliViewModel(ApplicationProvider.getApplicationContext())
    }

    private fun customer(name: String) = runBlocking { db.customerDao().insertCustomer(Customer(fullName = name, phone = "0100")) }

    private fun contract(customerId: Long, number: String, product: String) = runBlocking {
        db.contractDao().insertContract(
            Contract(
                contractNumber = number, customerId = customerId, productName = product, cashPrice = 1000.0,
                downPayment = 175.0, profitRate = 0.0, profitAmount = 0.0, totalAmount = 1000.0,
                remainingAmount = 825.0, installmentsCount = 3, firstInstallmentDate = today
            )
        )
    }

    private fun installment(contractId: Long, customerId: Long, n: Int, due: Long) = runBlocking {
        db.installmentDao().insertInstallment(
            Installment(contractId = contractId, customerId = customerId, installmentNumber = n, dueDate = due, originalAmount = 275.0)
        )
    }

    /** Waits for [ok], running the main looper that the view model's coroutines resume on. */
    private fun waitFor(ok: () -> Boolean) = rule.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        ok()
    }

    private fun waitForTag(tag: String) =
        waitFor { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) =
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A customer with one contract: installment 1 five days overdue, 2 due today, 3 in three days. */
    private fun storedCustomerWithContract(): Triple<Long, Long, List<Long>> {
        val customerId = customer("Ali")
        val contractId = contract(customerId, "QST-1", "Phone")
        val ids = listOf(today - 5 * day, today + 10 * 60 * 60 * 1000L, today + 3 * day)
            .mapIndexed { i, due -> installment(contractId, customerId, i + 1, due) }
        return Triple(customerId, contractId, ids)
    }

    @Test
    fun dashboardShowsTheStoredTotals() {
        val (customerId, contractId, _) = storedCustomerWithContract()
        runBlocking { vm.repository.recordPayment(contractId, customerId, null, 100.0, "CASH", "", "") }
        rule.setContent { QestliAppTheme { DashboardScreen(vm) } }

        waitFor { vm.dashboardStats.value.activeContractsCount == 1 }
        rule.onNodeWithTag("dashboard_total_remaining").assertTextEquals(ArabicFormatters.formatEgp(725.0))
        rule.onNodeWithTag("dashboard_collected_today").assertTextEquals(ArabicFormatters.formatEgp(100.0))
        rule.onNodeWithTag("dashboard_overdue_count").assertTextEquals("1")
        rule.onNodeWithTag("dashboard_due_today").assertTextEquals("1")
        rule.onNodeWithTag("dashboard_overdue_amount").assertTextEquals(ArabicFormatters.formatEgp(175.0))
    }

    @Test
    fun customerIsAddedThroughTheFormFoundBySearchAndFilterAndOpened() {
        storedCustomerWithContract()
        rule.setContent { QestliAppTheme { CustomersScreen(vm) } }
        rule.onNodeWithTag("customers_add_button").performClick()
        rule.onNodeWithTag("customer_form_save").performClick()
        rule.onNodeWithText("يرجى إدخال اسم العميل").assertExists()
        assertEquals(1, runBlocking { db.customerDao().getAllCustomers().first() }.size)

        rule.onNodeWithTag("customer_form_name").performTextInput("Mona")
        rule.onNodeWithTag("customer_form_phone").performTextInput("0111")
        rule.onNodeWithTag("customer_form_save").performClick()
        waitFor { runBlocking { db.customerDao().getAllCustomers().first() }.size == 2 }
        val mona = runBlocking { db.customerDao().getAllCustomers().first() }.single { it.fullName == "Mona" }
        assertEquals("0111", mona.phone)

        rule.onNodeWithTag("customers_search").performTextInput("mon")
        waitFor { rule.onAllNodesWithText("Ali").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("customer_card_${mona.id}").assertExists()

        rule.onNodeWithTag("customers_search").performTextReplacement("")
        rule.onNodeWithText("متأخرين").performClick()
        waitForText("Ali")
        waitFor { rule.onAllNodesWithText("Mona").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("الكل").performClick()
        waitForTag("customer_card_${mona.id}")
        rule.onNodeWithTag("customer_card_${mona.id}").performClick()
        assertEquals(AppScreen.CUSTOMER_DETAIL, vm.currentScreen.value)
        assertEquals(mona.id, vm.selectedCustomerId.value)
    }

    /** At the default screen size: under the class's larger qualifier a text field in a dialog never idles (robolectric#8460). */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun customerDetailListsContractsAndPaymentsPaysEarlyPaysOffAndReschedules() {
        val (customerId, contractId, ids) = storedCustomerWithContract()
        val second = contract(customerId, "QST-2", "Fridge")
        val due = today + 40 * day
        installment(second, customerId, 1, due)
        val receipt = runBlocking { vm.repository.recordPayment(contractId, customerId, null, 100.0, "CASH", "", "") }
        vm.selectCustomer(runBlocking { db.customerDao().getCustomerById(customerId)!! })
        rule.setContent { QestliAppTheme { CustomerDetailScreen(vm) } }
        val list = rule.onNodeWithTag("customer_detail_list")

        waitFor { vm.customerContracts.value.size == 2 && vm.customerPayments.value.size == 1 }
        list.performScrollToNode(hasText("إيصال ${receipt.receiptNumber}"))
        list.performScrollToNode(hasText("Fridge"))
        list.performScrollToNode(hasText("Phone"))
        rule.onNodeWithText("Phone").performClick()
        list.performScrollToNode(hasTestTag("pay_installment_${ids[1]}"))
        rule.onNodeWithTag("pay_installment_${ids[1]}").performClick()
        assertTrue(vm.showPaymentDialog.value)
        assertEquals(contractId, vm.targetPaymentContract.value?.id)
        assertEquals(ids[1], vm.targetPaymentInstallment.value?.id)
        vm.closePaymentDialog()

        list.performScrollToNode(hasText("سداد معجل بخصم"))
        rule.onNodeWithText("سداد معجل بخصم").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("early_payoff_discount").performTextInput("25")
        rule.onNodeWithText("إتمام السداد وإغلاق العقد").performClick()
        waitFor { runBlocking { db.contractDao().getContractById(contractId) }?.status == "PAID_OFF" }
        val payoff = runBlocking { db.paymentDao().getAllPayments().first() }.first { it.receiptNumber.startsWith("REC-EARLY") }
        assertEquals(725.0 - 25.0, payoff.amount, 0.001)

        list.performScrollToNode(hasText("Phone"))
        rule.onNodeWithText("Phone").performClick()
        list.performScrollToNode(hasText("Fridge"))
        rule.onNodeWithText("Fridge").performClick()
        list.performScrollToNode(hasText("إعادة جدولة / تأجيل"))
        rule.onNodeWithText("إعادة جدولة / تأجيل").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("reschedule_months").performTextReplacement("2")
        rule.onNodeWithText("تأكيد الترحيل").performClick()
        val expected = Calendar.getInstance().apply { timeInMillis = due; add(Calendar.MONTH, 2) }.timeInMillis
        waitFor { runBlocking { db.installmentDao().getInstallmentsForContract(second).first() }.single().dueDate == expected }
    }

    @Test
    fun deletingAContractKeepsTheCustomerAndDeletingTheCustomerRemovesIt() {
        val (customerId, contractId, _) = storedCustomerWithContract()
        vm.selectCustomer(runBlocking { db.customerDao().getCustomerById(customerId)!! })
        rule.setContent { QestliAppTheme { CustomerDetailScreen(vm) } }

        waitForText("Phone")
        rule.onNodeWithText("Phone").performClick()
        rule.onNodeWithText("حذف العقد").performClick()
        rule.onNodeWithText("حذف العقد فقط").performClick()
        waitFor { runBlocking { db.contractDao().getContractById(contractId) } == null }
        assertEquals(0, runBlocking { db.installmentDao().getAllInstallments().first() }.size)
        waitForText("إنشاء أول عقد تقسيط للعميل")

        rule.onNodeWithTag("detail_delete_customer").performClick()
        rule.onNodeWithText("حذف نهائي").performClick()
        waitFor { runBlocking { db.customerDao().getCustomerById(customerId) } == null }
        waitFor { vm.currentScreen.value == AppScreen.CUSTOMERS }
    }

    @Test
    fun todaysCollectionListsOverdueAndDueTodayAndOpensThePayment() {
        val (_, contractId, ids) = storedCustomerWithContract()
        rule.setContent { QestliAppTheme { CollectionTodayScreen(vm) } }

        waitForTag("collection_card_${ids[0]}")
        rule.onNodeWithTag("collection_card_${ids[1]}").assertExists()
        assertTrue(rule.onAllNodesWithTag("collection_card_${ids[2]}").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("متأخر (5 يوم)").assertExists()

        rule.onNodeWithTag("collection_pay_${ids[0]}").performClick()
        assertTrue(vm.showPaymentDialog.value)
        assertEquals(contractId, vm.targetPaymentContract.value?.id)
        assertEquals(ids[0], vm.targetPaymentInstallment.value?.id)
    }

    @Test
    fun alertsBannerOpensTheSheetWhichFiltersByTabAndMarkPaidOpensThePayment() {
        val (_, _, ids) = storedCustomerWithContract()
        rule.setContent {
            QestliAppTheme {
                val alerts by vm.installmentAlerts.collectAsState()
                val show by vm.showAlertsSheet.collectAsState()
                val settings by vm.settings.collectAsState()
                InAppInstallmentAlertBanner(alerts, true, { vm.openAlertsSheet() }, { vm.dismissAlertsBanner() })
                if (show) InstallmentAlertsSheet(alerts, settings, vm, { vm.closeAlertsSheet() })
            }
        }

        waitForTag("alerts_banner_open")
        rule.onNodeWithTag("alerts_banner_open").performClick()
        assertTrue(vm.showAlertsSheet.value)
        waitForTag("alert_card_inst_${ids[2]}")

        rule.onNodeWithTag("alerts_tab_OVERDUE").performClick()
        waitFor { rule.onAllNodesWithTag("alert_card_inst_${ids[2]}").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("alert_card_inst_${ids[0]}").assertExists()
        rule.onNodeWithTag("alerts_tab_APPROACHING").performClick()
        waitForTag("alert_card_inst_${ids[1]}")
        assertTrue(rule.onAllNodesWithTag("alert_card_inst_${ids[0]}").fetchSemanticsNodes().isEmpty())

        rule.onNodeWithTag("alert_mark_paid_inst_${ids[1]}").performClick()
        assertTrue(vm.showPaymentDialog.value)
        assertEquals(ids[1], vm.targetPaymentInstallment.value?.id)
        waitFor { !vm.showAlertsSheet.value }
    }
}
