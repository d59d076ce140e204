/*
 * Checks the three report tabs, the CSV share and each PDF export against rows seeded through the
 * repository. setUp empties the database, writes the rows and builds the view model. It shows the
 * screen and waits for the collections list to load, so each test starts from loaded data.
 * Expected amounts go through ArabicFormatters.formatEgp, so they match the screen's own
 * formatting. Sharing and saving are observed through Robolectric shadows of the started intents
 * and the content resolver.
 */
package com.example.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Expense
import com.example.data.repository.QestliRepository
import com.example.stubs.ShadowPdfDocument
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.QestliViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.installAndroidKeyStoreStandIn

/**
 * The reports screen on the real view model and database: a 1,200 contract, 240 down and three 320
 * installments from 40 days ago, 600 collected (the first installment and most of the second, now
 * overdue) and an 800 expense.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w800dp-h4000dp")
class ReportsScreenTest {
    /**
     * An activity-backed rule is used because the PDF test reads the activity's intents started
     * for a result and feeds a result back to it.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        installAndroidKeyStoreStandIn()
        val db = AppDatabase.getDatabase(app)
        // clearAllTables may not run on the main thread, so the seeding runs on an IO thread and
        // blocks until it is done.
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            val repo = QestliRepository(db)
            val customerId = repo.saveCustomer(Customer(fullName = "منى سالم", phone = "0100"))
            // The overdue tab's expectation below relies on this date 40 days back: installment 2
            // is overdue and installment 3 is not.
            val first = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -40) }.timeInMillis
            val contractId = repo.createContract(
                Contract(
                    contractNumber = "C-1", customerId = customerId, productName = "هاتف", cashPrice = 1000.0,
                    downPayment = 240.0, profitRate = 20.0, profitAmount = 200.0, totalAmount = 1200.0,
                    remainingAmount = 960.0, installmentsCount = 3, firstInstallmentDate = first
                )
            )
            // The 600 pays the first 320 installment in full and 280 of the second, which leaves
            // 40 of it unpaid.
            repo.recordPayment(contractId, customerId, null, 600.0, "CASH", "", "")
            repo.saveExpense(Expense(title = "إيجار", amount = 800.0))
        }
        val vm = QestliViewModel(app)
        compose.setContent { QestliAppTheme { ReportsScreen(vm) } }
        waitForText("أحدث التحصيلات (1)")
    }

    /**
     * Matches by substring and waits up to ten seconds, for text that appears only after the view
     * model loads or a tab switches.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tabsShowCollectionsOverdueInstallmentsAndProfitsFromTheStoredRows() {
        compose.onNodeWithText("عدد الإيصالات الصادرة: 1 إيصال").assertExists()
        // The 600 amount can appear in more than one node. The check therefore asks for at least
        // one, instead of the single match that onNodeWithText requires.
        compose.onAllNodesWithText(ArabicFormatters.formatEgp(600.0)).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // Still owed: 1,200 less the 240 down and the 600 collected.
        compose.onNodeWithText(ArabicFormatters.formatEgp(360.0)).assertExists()

        compose.onNodeWithText("المتأخرات").performClick()
        // Only the second installment is overdue, with 40 of it left.
        waitForText("عدد الأقساط المتأخرة: 1 قسط")
        compose.onNodeWithText("قسط رقم 2", substring = true).assertExists()
        compose.onAllNodesWithText(ArabicFormatters.formatEgp(40.0)).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)

        compose.onNodeWithText("الأرباح والخسائر (P&L)").performClick()
        // Half the 1,200 collected realises half the 200 profit; less the 800 expense that is -700.
        waitForText("(=) صافي الربح الحقيقي المحقق:")
        compose.onAllNodesWithText(ArabicFormatters.formatEgp(-700.0)).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        compose.onNodeWithText("إيجار").assertExists()
        // The average profit rate, in the overview and the percentages summary, is a plain percentage.
        assertTrue(compose.onAllNodesWithText("20%").fetchSemanticsNodes().size == 2)
    }

    @Test
    fun csvShareSendsThePaymentsAsCsvText() {
        compose.onNodeWithTag("collection_csv_button").performClick()
        // The share goes out as a chooser, with the ACTION_SEND intent carried inside it as
        // EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val csv = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(send.action == Intent.ACTION_SEND)
        assertTrue(csv.startsWith("رقم الإيصال,تاريخ الدفع,اسم العميل"))
        // Text fields are quoted, while the amount is written unquoted as the Double's text 600.0.
        assertTrue(csv.contains("\"منى سالم\",\"0100\",\"هاتف\",600.0,\"CASH\""))
    }

    @Test
    fun pdfExportOfEachReportMakesItsFile() {
        val dir = File(app.cacheDir, "pdfs")
        // Exports one report, saves it through the document picker and checks the saved copy byte
        // for byte. The three reports differ only in button tag and file-name prefix.
        fun exported(tag: String, prefix: String) {
            compose.onNodeWithTag(tag).performClick()
            // The PDF is written in the background, so this waits for a non-empty file with the
            // prefix in the cache's pdfs folder.
            compose.waitUntil(20_000) { dir.listFiles().orEmpty().any { it.name.startsWith(prefix) && it.length() > 0 } }
            compose.onNodeWithTag("pdf_file_name").assertExists()
            // Saved through the picker, the chosen document gets the file's bytes.
            val target = Uri.parse("content://docs/$prefix.pdf")
            val saved = ByteArrayOutputStream()
            // Anything the app writes to this Uri through the content resolver lands in the byte
            // buffer.
            shadowOf(app.contentResolver).registerOutputStream(target, saved)
            compose.onNodeWithText("حفظ").performClick()
            val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
            assertTrue(picker.action == Intent.ACTION_CREATE_DOCUMENT && picker.type == "application/pdf")
            // Runs on the UI thread and answers the picker with RESULT_OK, giving the Uri as the
            // chosen document.
            compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(target)) }
            val file = dir.listFiles()!!.first { it.name.startsWith(prefix) }
            // The copy into the chosen document is asynchronous, so the bytes are compared only
            // once the sizes match.
            compose.waitUntil(10_000) { saved.size().toLong() == file.length() }
            assertTrue(saved.toByteArray().contentEquals(file.readBytes()))
            compose.onNodeWithText("إغلاق").performClick()
        }
        exported("collection_pdf_button", "تقرير_التحصيلات_")
        compose.onNodeWithText("المتأخرات").performClick()
        waitForText("عدد الأقساط المتأخرة")
        exported("overdue_pdf_button", "تقرير_الأقساط_والمتأخرات_")
        compose.onNodeWithText("الأرباح والخسائر (P&L)").performClick()
        waitForText("(=) صافي الربح الحقيقي المحقق:")
        exported("pnl_pdf_button", "تقرير_الأرباح_والخسائر_")
        // No export along the way showed the PDF failure message.
        assertTrue(compose.onAllNodes(hasText("تعذر إنشاء PDF")).fetchSemanticsNodes().isEmpty())
    }
}
