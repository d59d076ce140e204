/*
 * Builds a collections PDF on the IO dispatcher and returns the saved file, or null on any
 * failure. A PdfComposer is started first, then receives a KPI row of totals, a section header,
 * and either an empty-state paragraph or a six-column receipt table. Each table row joins a
 * payment to its customer and contract by id. The composer is finished into a timestamped file on
 * success or aborted in the catch block.
 */
package com.example.data.local

import android.content.Context
import com.example.data.local.PdfReportGenerator.PdfCell
import com.example.data.local.PdfReportGenerator.PdfComposer
import com.example.data.local.PdfReportGenerator.buildShopSubtitle
import com.example.data.local.PdfReportGenerator.colorEmeraldDark
import com.example.data.local.PdfReportGenerator.colorEmeraldMid
import com.example.data.local.PdfReportGenerator.colorGold
import com.example.data.local.PdfReportGenerator.colorPaid
import com.example.data.local.PdfReportGenerator.createPdfFile
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters.formatDate
import com.example.ui.components.ArabicFormatters.formatEgp
import com.example.ui.screens.formatMethodArabic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * تقرير التحصيلات — إجماليات + جدول الإيصالات.
 */
suspend fun buildCollectionReportPdf(
    shopSettings: ShopSettings,
    payments: List<PaymentRecord>,
    context: Context,
    customers: List<Customer>,
    contracts: List<Contract>
): File? = withContext(Dispatchers.IO) {
    // A blank shop name is replaced by a fixed default title, so the header never renders empty.
    val safeShop = shopSettings.shopName.ifBlank { "قسّطلي لإدارة التقسيط" }
    val c = PdfComposer(
        safeShop,
        buildShopSubtitle(shopSettings),
        "تقرير التحصيلات وسجل الإيصالات"
    )
    // Every composer call, including start, sits inside the try so any exception reaches the abort
    // path.
    try {
        c.start()

        val totalCollected = payments.sumOf { it.amount }
        // Only the exact method string "CASH" counts as cash. Every other method lands in the
        // transfer box below; for example, a total of 1000 with 600 cash shows 400 there.
        val cashAmount = payments.filter { it.paymentMethod == "CASH" }.sumOf { it.amount }
        c.drawKpiRow(
            listOf(
                PdfKpiBox("إجمالي المحصل", formatEgp(totalCollected), colorPaid),
                PdfKpiBox("عدد الإيصالات", "${payments.size} إيصال", colorEmeraldDark),
                PdfKpiBox("التحصيل النقدي", formatEgp(cashAmount), colorEmeraldMid),
                PdfKpiBox("تحويلات / محافظ", formatEgp(totalCollected - cashAmount), colorGold)
            )
        )

        c.drawSectionHeader("تفاصيل المدفوعات المسجلة (${payments.size})")

        // With no payments the table is skipped, while the KPI row above still shows zero totals.
        if (payments.isEmpty()) {
            c.drawParagraph("لا توجد تحصيلات مسجلة حتى الآن.")
        } else {
            // The six width values sum to 1.00.
            val columns = listOf(
                PdfTableColumn("الإيصال", 0.16f, PdfTextAlign.CENTER),
                PdfTableColumn("العميل", 0.23f, PdfTextAlign.RIGHT),
                PdfTableColumn("المنتج / العقد", 0.21f, PdfTextAlign.RIGHT),
                PdfTableColumn("التاريخ", 0.14f, PdfTextAlign.CENTER),
                PdfTableColumn("الطريقة", 0.13f, PdfTextAlign.CENTER),
                PdfTableColumn("المبلغ", 0.13f, PdfTextAlign.CENTER)
            )
            // Each lookup scans the whole list per payment. An unknown customer id falls back to a
            // generic label and an unknown contract id falls back to "-".
            val rows = payments.map { pm ->
                val cust = customers.find { it.id == pm.customerId }
                val cont = contracts.find { it.id == pm.contractId }
                listOf(
                    PdfCell(pm.receiptNumber, bold = true),
                    PdfCell(cust?.fullName ?: "عميل"),
                    PdfCell(cont?.productName ?: "-"),
                    PdfCell(formatDate(pm.paymentDate)),
                    PdfCell(formatMethodArabic(pm.paymentMethod)),
                    PdfCell(formatEgp(pm.amount), colorPaid, bold = true)
                )
            }
            c.drawTable(columns, rows)
        }

        // The English locale keeps the year-month-day_hour-minute stamp in ASCII digits, which
        // keeps file names consistent.
        val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH).format(Date())
        val file = createPdfFile(context, "تقرير_التحصيلات_$ts.pdf")
        c.finishAndSave(file)
        file
    } catch (e: Exception) {
        // Any exception from drawing, file creation or saving ends here, and the caller only sees
        // null.
        c.abort()
        null
    }
}
