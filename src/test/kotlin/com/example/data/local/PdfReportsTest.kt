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
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.CustomerRating
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.stubs.ShadowPdfDocument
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
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name to adapter)
        return null
    }

    companion object {
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class, RecordingPrintManager::class])
class PdfReportsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    private val settings = ShopSettings()
    private val customer = Customer(id = 1, fullName = "أحمد محمود علي", phone = "01012345678", nationalId = "29001011234567", address = "شارع التحرير، الجيزة", guarantorName = "محمد علي", guarantorPhone = "01198765432")
    private val contract = Contract(id = 5, contractNumber = "C-0005", customerId = 1, productName = "موبايل سامسونج A55", cashPrice = 12000.0, downPayment = 2000.0, profitRate = 20.0, profitAmount = 2000.0, totalAmount = 14000.0, remainingAmount = 12000.0, installmentsCount = 12, firstInstallmentDate = now)
    private val payments = listOf(
        PaymentRecord(id = 1, receiptNumber = "R-1001", contractId = 5, customerId = 1, amount = 1000.0, paymentDate = now - 60 * day),
        PaymentRecord(id = 2, receiptNumber = "R-1002", contractId = 5, customerId = 1, amount = 1250.5, paymentDate = now - 30 * day, paymentMethod = "VODAFONE_CASH", referenceNumber = "778899", notes = "تحويل من الابن")
    )

    private fun quickContract(count: Int, paid: Int) = InstallmentContractWithCustomer(
        InstallmentContract(id = 7, totalAmount = count * 1000.0, installmentsCount = count, monthlyInstallmentAmount = 1000.0, startDate = now - 60 * day, customerId = 1),
        customer,
        (1..count).map { ContractMonthlyInstallment(id = it.toLong(), installmentContractId = 7, installmentNumber = it, dueDate = now + (it - paid - 1) * 30 * day, amount = 1000.0, isPaid = it <= paid, paidDate = if (it <= paid) now - 30 * day else null) }
    )

    private fun pageCount(file: File?): Int {
        assertNotNull(file)
        val text = file!!.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        return Regex("/Type /Pages /Kids \\[[^]]*] /Count (\\d+)").find(text)!!.groupValues[1].toInt()
    }

    @Test
    fun customerStatementPdf() = runBlocking {
        val installments = (1..12).map { n ->
            Installment(id = n.toLong(), contractId = 5, customerId = 1, installmentNumber = n, dueDate = now + (n - 3) * 30 * day, originalAmount = 1000.0,
                paidAmount = if (n <= 2) 1000.0 else 0.0, remainingAmount = if (n <= 2) 0.0 else 1000.0, status = if (n <= 2) "PAID" else if (n == 3) "OVERDUE" else "UPCOMING")
        }
        val summary = CustomerFinancialSummary(totalPurchased = 14000.0, totalPaid = 4000.0, totalRemaining = 10000.0, overdueAmount = 1000.0, rating = CustomerRating.OCCASIONALLY_LATE)
        val file = PdfReportGenerator.generateCustomerStatementPdf(context, customer, summary, listOf(contract), installments, payments, listOf(quickContract(6, 1)), settings)
        assertEquals(2, pageCount(file))
    }

    @Test
    fun paymentReceiptPdf() = runBlocking {
        assertEquals(1, pageCount(PdfReportGenerator.generateReceiptPdf(context, payments[1], customer, settings)))
    }

    @Test
    fun contractSchedulePdf() = runBlocking {
        assertEquals(2, pageCount(PdfReportGenerator.generateContractSchedulePdf(context, quickContract(30, 4), settings)))
    }

    @Test
    fun collectionsReportPdf() = runBlocking {
        val file = PdfReportGenerator.generateCollectionReportPdf(context, payments, listOf(customer), listOf(contract), settings)
        assertEquals(1, pageCount(file))
    }

    @Test
    fun unpaidInstallmentsReportPdf() = runBlocking {
        val legacy = listOf(-10L, 0L, 3L, 20L).mapIndexed { i, days ->
            Installment(id = i + 1L, contractId = 5, customerId = 1, installmentNumber = i + 1, dueDate = now + days * day, originalAmount = 1000.0)
        }
        val file = PdfReportGenerator.generateInstallmentsReportPdf(context, legacy, listOf(customer), listOf(contract), listOf(quickContract(6, 1)), settings)
        assertEquals(1, pageCount(file))
    }

    @Test
    fun profitAndLossPdf() = runBlocking {
        val expenses = listOf(
            Expense(id = 1, title = "إيجار المحل", category = "إيجار", amount = 3000.0),
            Expense(id = 2, title = "كهرباء", category = "فواتير", amount = 450.0),
            Expense(id = 3, title = "مياه", category = "فواتير", amount = 120.0)
        )
        val file = PdfReportGenerator.generatePnLReportPdf(context, 50000.0, 6000.0, 9000.0, 3570.0, 2430.0, 5430.0, expenses, settings)
        assertEquals(1, pageCount(file))
    }

    @Test
    fun shareSendsTheFileThroughTheFileProvider() = runBlocking {
        val file = PdfReportGenerator.generateReceiptPdf(context, payments[0], customer, settings)!!
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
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
        val file = PdfReportGenerator.generateReceiptPdf(context, payments[0], customer, settings)!!
        RecordingPrintManager.jobs.clear()
        assertTrue(PdfReportGenerator.printPdfFile(context, file, "إيصال R-1001"))
        val (name, adapter) = RecordingPrintManager.jobs.single()
        assertEquals("إيصال R-1001", name)
        val out = File(context.cacheDir, "printed.pdf")
        var finished = false
        // The adapter closes the descriptor's stream itself.
        val pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>?) { finished = true }
        })
        assertTrue(finished)
        assertArrayEquals(file.readBytes(), out.readBytes())
    }

    @Test
    fun saveCopiesTheFileToTheChosenUri() = runBlocking {
        val file = PdfReportGenerator.generateReceiptPdf(context, payments[0], customer, settings)!!
        val target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Areceipt.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(target, written)
        assertTrue(PdfReportGenerator.savePdfToUri(context, file, target))
        assertArrayEquals(file.readBytes(), written.toByteArray())
    }
}
