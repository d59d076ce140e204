/*
 * Renders one contract's installment schedule to a PDF on the IO dispatcher and returns the file,
 * or null if anything throws. The installments are sorted by number once, and that sorted list
 * feeds the paid and remaining totals, the KPI row, the section count and the installments table.
 * A key-value card shows customer and contract details, with fallbacks when the customer is
 * absent. The composer is started first and then either finished into a file named from the
 * sanitized customer name and a timestamp, or aborted.
 */
package com.example.data.local

import android.content.Context
import com.example.data.local.PdfReportGenerator.PdfComposer
import com.example.data.local.PdfReportGenerator.buildShopSubtitle
import com.example.data.local.PdfReportGenerator.colorEmeraldDark
import com.example.data.local.PdfReportGenerator.colorEmeraldMid
import com.example.data.local.PdfReportGenerator.colorPaid
import com.example.data.local.PdfReportGenerator.colorWarning
import com.example.data.local.PdfReportGenerator.createPdfFile
import com.example.data.local.PdfReportGenerator.drawMonthlyInstallmentsTable
import com.example.data.local.PdfReportGenerator.sanitizeFilename
import com.example.data.local.PdfReportGenerator.startOfTodayMillis
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters.formatDate
import com.example.ui.components.ArabicFormatters.formatEgp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * جدول الأقساط الشهري لعقد واحد.
 */
suspend fun buildContractSchedulePdf(
    shopSettings: ShopSettings,
    entry: InstallmentContractWithCustomer,
    context: Context
): File? = withContext(Dispatchers.IO) {
    // A blank shop name falls back to a fixed default title.
    val safeShop = shopSettings.shopName.ifBlank { "قسّطلي لإدارة التقسيط" }
    val c = PdfComposer(
        safeShop,
        buildShopSubtitle(shopSettings),
        "جدول الأقساط الشهرية لعقد التقسيط"
    )
    try {
        c.start()

        val contract = entry.contract
        val customer = entry.customer
        // Sorting by installment number keeps the table in schedule order whatever order the entry
        // holds.
        val sortedInstallments = entry.monthlyInstallments.sortedBy { it.installmentNumber }
        val paidCount = sortedInstallments.count { it.isPaid }
        // The paid and unpaid sums split the same list, so together they equal the sum of all
        // installment amounts.
        val paidAmount = sortedInstallments.filter { it.isPaid }.sumOf { it.amount }
        val remainingAmount = sortedInstallments.filter { !it.isPaid }.sumOf { it.amount }

        val infoItems = buildList {
            if (customer != null) {
                add("اسم العميل" to customer.fullName)
                add("رقم الموبايل" to customer.phone)
                // The national id row is added only when the value is not blank.
                if (customer.nationalId.isNotBlank()) add("الرقم القومي" to customer.nationalId)
            } else {
                // With no customer, a single placeholder row stands in for the three customer
                // fields.
                add("العميل" to "غير محدد")
            }
            add("تاريخ بداية العقد" to formatDate(contract.startDate))
            add("عدد الأقساط" to "${contract.installmentsCount} قسط شهري")
            add("قيمة القسط الشهري" to formatEgp(contract.monthlyInstallmentAmount))
        }
        c.drawKeyValueCard("بيانات العقد والعميل", infoItems)

        c.drawKpiRow(
            listOf(
                PdfKpiBox("إجمالي العقد", formatEgp(contract.totalAmount), colorEmeraldDark),
                PdfKpiBox(
                    "الأقساط المسددة",
                    "$paidCount / ${sortedInstallments.size.coerceAtLeast(contract.installmentsCount)}",
                    colorEmeraldMid
                ),
                PdfKpiBox("المبلغ المدفوع", formatEgp(paidAmount), colorPaid),
                PdfKpiBox(
                    "المبلغ المتبقي",
                    formatEgp(remainingAmount),
                    if (remainingAmount > 0) colorWarning else colorPaid
                )
            )
        )

        c.drawSectionHeader("تفاصيل الأقساط الشهرية (${sortedInstallments.size})")
        // The start of today is passed so the table can compare each due date against one fixed
        // reference time.
        drawMonthlyInstallmentsTable(c, sortedInstallments, startOfTodayMillis())

        val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH).format(Date())
        // Without a customer, the contract id builds the file name, and the name is sanitized
        // before use.
        val custName = sanitizeFilename(customer?.fullName ?: "contract_${contract.id}")
        val file = createPdfFile(context, "جدول_أقساط_${custName}_$ts.pdf")
        c.finishAndSave(file)
        file
    } catch (e: Exception) {
        // Any failure aborts the composer and yields null.
        c.abort()
        null
    }
}
