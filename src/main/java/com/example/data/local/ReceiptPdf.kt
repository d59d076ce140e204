/*
 * Produces a PDF receipt for one payment. Card rows are collected conditionally, then the card, a
 * single-amount KPI box, the amount in words, optional notes and a fixed closing paragraph are
 * drawn in that order. The result is saved under a name derived from the receipt number. As in the
 * profit and loss job, the composer is started before any drawing, and any exception aborts it and
 * returns null.
 */
package com.example.data.local

import android.content.Context
import com.example.data.model.Customer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.screens.formatMethodArabic
import java.io.File

/**
 * Renders a single payment receipt PDF via [PdfReportGenerator.PdfComposer].
 */
internal suspend fun buildReceiptPdf(
    shopSettings: ShopSettings,
    payment: PaymentRecord,
    customer: Customer?,
    context: Context
): File? {
    val shopName = shopSettings.shopName.ifBlank { "قسّطلي لإدارة التقسيط" }
    val composer = PdfReportGenerator.PdfComposer(
        shopName = shopName,
        shopSubtitle = PdfReportGenerator.buildShopSubtitle(shopSettings),
        reportTitle = "إيصال استلام نقدية معتمد"
    )
    return try {
        composer.start()

        // The rows print in the order they are added here. A null customer drops both the name and
        // phone rows, and a blank phone drops only the phone row.
        val rows = mutableListOf<Pair<String, String>>()
        rows.add("رقم الإيصال" to payment.receiptNumber)
        rows.add("التاريخ والوقت" to ArabicFormatters.formatDateTime(payment.paymentDate))
        if (customer != null) {
            rows.add("استلمنا من السيد/ة" to customer.fullName)
            if (customer.phone.isNotBlank()) rows.add("رقم الموبايل" to customer.phone)
        }
        rows.add("طريقة السداد" to formatMethodArabic(payment.paymentMethod))
        // The reference row appears only for a non-blank reference number, so cash-style payments
        // without one show no empty line.
        if (payment.referenceNumber.isNotBlank()) {
            rows.add("الرقم المرجعي" to payment.referenceNumber)
        }
        composer.drawKeyValueCard("بيانات الإيصال", rows)

        composer.drawKpiRow(
            listOf(
                PdfKpiBox("المبلغ المستلم", ArabicFormatters.formatEgp(payment.amount), PdfReportGenerator.colorPaid)
            )
        )
        // This spells out in words the same amount shown in the KPI box just above.
        composer.drawParagraph("فقط: ${ArabicFormatters.numberToArabicWords(payment.amount)}")
        if (payment.notes.isNotBlank()) {
            composer.drawParagraph("ملاحظات: ${payment.notes}")
        }
        composer.drawParagraph(
            "هذا الإيصال ساري ومعتمد ولا يُلغى إلا بإشعار رسمي. شكراً لتعاملكم معنا."
        )

        // Only the file name uses the sanitized receipt number; the card above still shows the
        // number unchanged.
        val safeName = PdfReportGenerator.sanitizeFilename(payment.receiptNumber)
        val pdfFile = PdfReportGenerator.createPdfFile(context, "إيصال_${safeName}.pdf")
        // Any failure while creating or saving the file is caught below, and the caller receives
        // null.
        composer.finishAndSave(pdfFile)
        pdfFile
    } catch (e: Exception) {
        composer.abort()
        null
    }
}
