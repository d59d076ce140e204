/*
 * Generates each PDF report from rows stored through the repository and read back, then counts the
 * pages in the output. It also checks that sharing, printing and saving move the generated file's
 * bytes unchanged. store seeds one customer with a contract, two payments and an installment
 * contract, and pageCount reads the page total from the PDF's page tree. Printing goes through
 * RecordingPrintManager, which keeps each job's name and adapter so the test can drive the
 * adapter's write itself.
 */
package com.example.data.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.data.repository.RepositoryTestBase
import com.example.stubs.ShadowPdfDocument
import kotlinx.coroutines.flow.first
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what is handed to the print manager (the host has no print service). */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Replaces PrintManager.print: it records the job name and adapter and returns no PrintJob.
     */
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name to adapter)
        return null
    }

    companion object {
        /**
         * The list lives in the companion object, shared by every test in the process, so a test
         * that reads it must clear it first.
         */
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class, RecordingPrintManager::class])
class PdfReportsTest : RepositoryTestBase() {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The rows stored through the repository and read back, as the screens get them. */
    private class Stored(
        val settings: ShopSettings, val customer: Customer, val contracts: List<Contract>, val installments: List<Installment>,
        val payments: List<PaymentRecord>, val quick: List<InstallmentContractWithCustomer>, val summary: CustomerFinancialSummary
    )

    /**
     * Seeds default settings, one customer and a 12-installment contract that began 40 days ago.
     * It records payments of 1000 and 1250.5, the second with a reference and a note. It then adds
     * an installment contract of quickCount months at 1000 that began 45 days ago and marks its
     * first month paid. quickCount sets how long the schedule table gets.
     */
    private fun store(quickCount: Int = 6): Stored = runBlocking {
        repo.updateSettings(ShopSettings())
        val customerId = repo.saveCustomer(Customer(fullName = "أحمد محمود علي", phone = "01012345678", nationalId = "29001011234567", address = "شارع التحرير، الجيزة", guarantorName = "محمد علي", guarantorPhone = "01198765432"))
        val contractId = repo.createContract(Contract(contractNumber = "C-0005", customerId = customerId, productName = "موبايل سامسونج A55", cashPrice = 12000.0, downPayment = 2000.0, profitRate = 20.0, profitAmount = 2000.0, totalAmount = 14000.0, remainingAmount = 12000.0, installmentsCount = 12, firstInstallmentDate = daysFromNow(-40)))
        repo.recordPayment(contractId, customerId, null, 1000.0, "CASH", "", "")
        repo.recordPayment(contractId, customerId, null, 1250.5, "VODAFONE_CASH", "778899", "تحويل من الابن")
        val quickId = repo.saveInstallmentContract(InstallmentContract(totalAmount = quickCount * 1000.0, installmentsCount = quickCount, monthlyInstallmentAmount = 1000.0, startDate = daysFromNow(-45), customerId = customerId))
        // The outer first() takes the flow's current list and the inner first() takes the first
        // month in it.
        repo.toggleMonthlyInstallmentPaidStatus(repo.getMonthlyInstallmentsForContract(quickId).first().first().id, true)
        Stored(
            repo.getSettings(), repo.getCustomerById(customerId)!!, repo.getAllContracts().first(), repo.getInstallmentsForCustomer(customerId).first(),
            repo.getPaymentsForCustomer(customerId).first(), repo.getAllInstallmentContractsWithCustomer().first(), repo.getCustomerFinancialSummary(customerId).first()
        )
    }

    private fun pageCount(file: File?): Int {
        assertNotNull(file)
        // ISO-8859-1 maps every byte to one char, so binary streams survive the conversion; the
        // output must begin with the %PDF header.
        val text = file!!.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        // Reads the /Count of the Pages node: "/Type /Pages /Kids [3 0 R 5 0 R] /Count 2" gives 2.
        // The pattern expects exactly this key order and spacing.
        return Regex("/Type /Pages /Kids \\[[^]]*] /Count (\\d+)").find(text)!!.groupValues[1].toInt()
    }

    @Test
    fun customerStatementPdf() = runBlocking {
        val d = store()
        val file = PdfReportGenerator.generateCustomerStatementPdf(context, d.customer, d.summary, d.contracts, d.installments, d.payments, d.quick, d.settings)
        // With the default six quick months, the statement comes out at two pages.
        assertEquals(2, pageCount(file))
    }

    @Test
    fun paymentReceiptPdf() = runBlocking {
        val d = store()
        assertEquals(1, pageCount(PdfReportGenerator.generateReceiptPdf(context, d.payments.first { it.paymentMethod == "VODAFONE_CASH" }, d.customer, d.settings)))
    }

    @Test
    fun contractSchedulePdf() = runBlocking {
        val d = store(quickCount = 30)
        // Thirty monthly rows make the schedule run to a second page.
        assertEquals(2, pageCount(PdfReportGenerator.generateContractSchedulePdf(context, d.quick.single(), d.settings)))
    }

    @Test
    fun collectionsReportPdf() = runBlocking {
        val d = store()
        assertEquals(1, pageCount(PdfReportGenerator.generateCollectionReportPdf(context, d.payments, listOf(d.customer), d.contracts, d.settings)))
    }

    @Test
    fun unpaidInstallmentsReportPdf() = runBlocking {
        val d = store()
        assertEquals(1, pageCount(PdfReportGenerator.generateInstallmentsReportPdf(context, d.installments, listOf(d.customer), d.contracts, d.quick, d.settings)))
    }

    @Test
    fun profitAndLossPdf() = runBlocking {
        repo.saveExpense(Expense(title = "إيجار المحل", category = "إيجار", amount = 3000.0))
        repo.saveExpense(Expense(title = "كهرباء", category = "فواتير", amount = 450.0))
        repo.saveExpense(Expense(title = "مياه", category = "فواتير", amount = 120.0))
        // The figures are passed in directly; 3570 equals the three expenses, 3000 + 450 + 120,
        // and 2430 and 5430 are 6000 and 9000 less that sum.
        val file = PdfReportGenerator.generatePnLReportPdf(context, 50000.0, 6000.0, 9000.0, 3570.0, 2430.0, 5430.0, repo.getAllExpenses().first(), repo.getSettings())
        assertEquals(1, pageCount(file))
    }

    /**
     * Produces the receipt for the first stored payment; the share, print and save tests all use
     * this file.
     */
    private fun receipt(): File = runBlocking {
        val d = store()
        PdfReportGenerator.generateReceiptPdf(context, d.payments.first(), d.customer, d.settings)!!
    }

    @Test
    fun shareSendsTheFileThroughTheFileProvider() = runBlocking {
        val file = receipt()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The inner send intent must carry a content URI from the app's FileProvider naming the
        // same file, plus the read grant flag so the receiving app can open it.
        assertTrue(PdfReportGenerator.sharePdfFile(activity, file, "إيصال"))
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        assertEquals(file.name, uri.lastPathSegment)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun printHandsTheFileToThePrintManager() = runBlocking {
        val file = receipt()
        // The job list is shared by all tests, so it is emptied before single() checks for exactly
        // one job.
        RecordingPrintManager.jobs.clear()
        assertTrue(PdfReportGenerator.printPdfFile(context, file, "إيصال R-1001"))
        val (name, adapter) = RecordingPrintManager.jobs.single()
        assertEquals("إيصال R-1001", name)
        val out = File(context.cacheDir, "printed.pdf")
        var finished = false
        // The adapter closes the descriptor's stream itself.
        val pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        // Drives the recorded adapter as the print framework would, writing all pages into a cache
        // file; finished is checked right after, so the callback must fire before onWrite returns.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>?) { finished = true }
        })
        assertTrue(finished)
        assertArrayEquals(file.readBytes(), out.readBytes())
    }

    @Test
    fun saveCopiesTheFileToTheChosenUri() = runBlocking {
        val file = receipt()
        val target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Areceipt.pdf")
        val written = ByteArrayOutputStream()
        // The shadow content resolver has no provider for this document URI, so an in-memory
        // stream is registered to capture what savePdfToUri writes.
        shadowOf(context.contentResolver).registerOutputStream(target, written)
        assertTrue(PdfReportGenerator.savePdfToUri(context, file, target))
        assertArrayEquals(file.readBytes(), written.toByteArray())
    }
}
