/*
 * Builds a PDF account statement for one customer from the data passed to the constructor, saves
 * it to a file and returns that file. generate drives a PdfComposer from PdfReportGenerator in a
 * fixed order: start, a customer detail card, a row of total figures, optional sections for legacy
 * contracts, quick-sale contracts and payments, and finally finishAndSave. The totals add the
 * precomputed summary figures to sums taken over the quick-sale contracts' monthly installments.
 * Any exception while drawing or saving aborts the composer, and the method then returns null
 * instead of a file.
 */
package com.example.data.local

import android.content.Context
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.CustomerRating
import com.example.data.model.Installment
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.screens.formatMethodArabic
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generates a fully Arabic (RTL) customer financial statement PDF document.
 */
internal class CustomerStatementPdfGenerator(
    private val shopSettings: ShopSettings,
    private val summary: CustomerFinancialSummary,
    private val customer: Customer,
    private val quickContracts: List<InstallmentContractWithCustomer>,
    private val legacyContracts: List<Contract>,
    private val legacyInstallments: List<Installment>,
    private val payments: List<PaymentRecord>,
    private val context: Context
) {
    /**
     * Returns the saved PDF, or null if any step throws, so callers must handle the null case
     * rather than expect an exception.
     */
    fun generate(): File? {
        // A blank shop name falls back to a fixed Arabic title, so the header is never empty.
        val shopNameVal = shopSettings.shopName.ifBlank { "قسّطلي لإدارة التقسيط" }
        val subtitle = PdfReportGenerator.buildShopSubtitle(shopSettings)
        val doc = PdfReportGenerator.PdfComposer(
            shopNameVal,
            subtitle,
            "كشف حساب عميل معتمد"
        )

        // start must run before any draw call, and each draw call places its content after the
        // previous one, so the order of the sections below is their order in the document.
        try {
            doc.start()

            // 1. Client Detail Card
            val ratingLabel = when (summary.rating) {
                // The when has no else branch and is used as a value, so every CustomerRating case
                // needs a label here or the code will not compile.
                CustomerRating.COMMITTED -> "عميل ملتزم"
                CustomerRating.OCCASIONALLY_LATE -> "متأخر أحياناً"
                CustomerRating.DEFAULTED -> "متعثر / متأخرات متكررة"
            }

            // Name, rating and primary phone always appear. The optional fields below are added
            // only when non-blank, so the card has between three and eight rows.
            val details = mutableListOf<Pair<String, String>>(
                "اسم العميل" to customer.fullName,
                "التصنيف" to ratingLabel,
                "رقم الموبايل" to customer.phone
            )
            if (customer.secondaryPhone.isNotBlank()) {
                details.add("موبايل إضافي" to customer.secondaryPhone)
            }
            if (customer.nationalId.isNotBlank()) {
                details.add("الرقم القومي" to customer.nationalId)
            }
            if (customer.job.isNotBlank()) {
                details.add("الوظيفة / العمل" to customer.job)
            }
            if (customer.address.isNotBlank()) {
                details.add("العنوان" to customer.address)
            }
            // The guarantor phone appears only inside the guarantor row, so a phone with a blank
            // guarantor name is left out of the card.
            if (customer.guarantorName.isNotBlank()) {
                val guarantorText = buildString {
                    append(customer.guarantorName)
                    if (customer.guarantorPhone.isNotBlank()) append(" (${customer.guarantorPhone})")
                }
                details.add("الضامن" to guarantorText)
            }

            doc.drawKeyValueCard("بيانات العميل", details)

            // Totals including the quick-sale contracts
            val quickSales = quickContracts.sumOf { it.contract.totalAmount }
            // Quick-sale installments are split only by isPaid, so an installment counts entirely
            // as paid or entirely as remaining; with amounts 500 paid, 500 unpaid and 500 unpaid,
            // paid is 500 and remaining is 1000.
            val quickPaid = quickContracts.sumOf { it.monthlyInstallments.filter { i -> i.isPaid }.sumOf { i -> i.amount } }
            val quickRemaining = quickContracts.sumOf { it.monthlyInstallments.filter { i -> !i.isPaid }.sumOf { i -> i.amount } }

            // Each figure adds the summary value to the quick-sale sum; for example, a
            // totalPurchased of 10000 plus quick-sale totals of 3000 gives 13000.
            val totalSales = summary.totalPurchased + quickSales
            val totalPaid = summary.totalPaid + quickPaid
            val totalRemaining = summary.totalRemaining + quickRemaining

            // The overdue box takes only summary.overdueAmount, and its colour switches to the
            // overdue colour only when that amount is above zero.
            doc.drawKpiRow(
                listOf(
                    PdfKpiBox("إجمالي المشتريات", ArabicFormatters.formatEgp(totalSales), PdfReportGenerator.colorEmeraldDark),
                    PdfKpiBox("إجمالي المدفوع", ArabicFormatters.formatEgp(totalPaid), PdfReportGenerator.colorPaid),
                    PdfKpiBox("إجمالي المتبقي", ArabicFormatters.formatEgp(totalRemaining), PdfReportGenerator.colorWarning),
                    PdfKpiBox(
                        "المتأخرات المستحقة", 
                        ArabicFormatters.formatEgp(summary.overdueAmount), 
                        if (summary.overdueAmount > 0) PdfReportGenerator.colorOverdue else PdfReportGenerator.colorPaid
                    )
                )
            )

            // 2. Legacy Contracts
            if (legacyContracts.isNotEmpty()) {
                // The count in the heading is the number of legacy contracts, not the number of
                // installments.
                doc.drawSectionHeader("عقود التقسيط وجداول السداد (${legacyContracts.size})")
                
                legacyContracts.forEach { contract ->
                    val statusStr = if (contract.status == "PAID_OFF") "مغلق مسدد" else "نشط"
                    // Any status other than the exact string "PAID_OFF" is shown with the active
                    // label.
                    val bannerText = "${contract.productName} • عقد رقم ${contract.contractNumber} ($statusStr)"
                    val contractInfo = buildString {
                        append("الإجمالي: ${ArabicFormatters.formatEgp(contract.totalAmount)}")
                        // The discount segment is printed only when it is positive, while total,
                        // down payment and remaining are always printed.
                        if (contract.discountAmount > 0) {
                            append("  |  الخصم: ${ArabicFormatters.formatEgp(contract.discountAmount)}")
                        }
                        append("  |  المقدم: ${ArabicFormatters.formatEgp(contract.downPayment)}")
                        append("  |  المتبقي: ${ArabicFormatters.formatEgp(contract.remainingAmount)}")
                    }
                    doc.drawSubBanner(bannerText, contractInfo)

                    // Installments are matched to the contract by contractId and ordered by
                    // installmentNumber. A contract with no matching installments still gets its
                    // banner but no table.
                    val installments = legacyInstallments.filter { it.contractId == contract.id }
                        .sortedBy { it.installmentNumber }

                    if (installments.isNotEmpty()) {
                        // The width weights add up to 1.00 (0.06 + 0.18 + 0.18 + 0.16 + 0.14 +
                        // 0.14 + 0.14), so changing one column means adjusting the others.
                        val columns = listOf(
                            PdfTableColumn("م", 0.06f, PdfTextAlign.CENTER),
                            PdfTableColumn("تاريخ الاستحقاق", 0.18f, PdfTextAlign.CENTER),
                            PdfTableColumn("تاريخ الدفع الفعلي", 0.18f, PdfTextAlign.CENTER),
                            PdfTableColumn("القيمة", 0.16f, PdfTextAlign.CENTER),
                            PdfTableColumn("المدفوع", 0.14f, PdfTextAlign.CENTER),
                            PdfTableColumn("المتبقي", 0.14f, PdfTextAlign.CENTER),
                            PdfTableColumn("الحالة", 0.14f, PdfTextAlign.CENTER)
                        )

                        // Unrecognised status strings fall through to the upcoming label and
                        // primary text colour, and PARTIAL and DUE_TODAY share the warning colour.
                        val rows = installments.map { inst ->
                            val statusText = when (inst.status) {
                                "PAID" -> "مدفوع"
                                "PARTIAL" -> "جزئي"
                                "OVERDUE" -> "متأخر"
                                "DUE_TODAY" -> "مستحق اليوم"
                                else -> "قادم"
                            }
                            val statusColor = when (inst.status) {
                                "PAID" -> PdfReportGenerator.colorPaid
                                "PARTIAL" -> PdfReportGenerator.colorWarning
                                "OVERDUE" -> PdfReportGenerator.colorOverdue
                                "DUE_TODAY" -> PdfReportGenerator.colorWarning
                                else -> PdfReportGenerator.colorTextPrimary
                            }

                            // The cell order must match the column list above. An installment with
                            // no paidDate gets an empty date cell, and only the status cell is
                            // coloured and bold.
                            listOf(
                                PdfReportGenerator.PdfCell(inst.installmentNumber.toString()),
                                PdfReportGenerator.PdfCell(ArabicFormatters.formatDate(inst.dueDate)),
                                PdfReportGenerator.PdfCell(inst.paidDate?.let { ArabicFormatters.formatDate(it) } ?: ""),
                                PdfReportGenerator.PdfCell(ArabicFormatters.formatEgp(inst.originalAmount)),
                                PdfReportGenerator.PdfCell(ArabicFormatters.formatEgp(inst.paidAmount)),
                                PdfReportGenerator.PdfCell(ArabicFormatters.formatEgp(inst.remainingAmount)),
                                PdfReportGenerator.PdfCell(statusText, statusColor, true)
                            )
                        }
                        doc.drawTable(columns, rows)
                    }
                }
            }

            // 3. Quick-Sale Contracts
            if (quickContracts.isNotEmpty()) {
                doc.drawSectionHeader("عقود الأقساط الشهرية (${quickContracts.size})")
                // todayStart is taken once before the loop, so every quick-sale table is judged
                // against the same instant.
                val todayStart = PdfReportGenerator.startOfTodayMillis()
                quickContracts.forEachIndexed { index, contractRow ->
                    val contract = contractRow.contract
                    // These per-contract sums use the same isPaid split as the totals above, so
                    // the banner figures add up to the quick-sale part of the total row.
                    val paidAmount = contractRow.monthlyInstallments.filter { it.isPaid }.sumOf { it.amount }
                    val remainingAmount = contractRow.monthlyInstallments.filter { !it.isPaid }.sumOf { it.amount }

                    // Contracts are numbered by their position in quickContracts, starting at #1,
                    // not by any stored identifier.
                    val subBannerTitle = "عقد تقسيط #${index + 1} • بداية من ${ArabicFormatters.formatDate(contract.startDate)}"
                    val subBannerSubtitle = "الإجمالي: ${ArabicFormatters.formatEgp(contract.totalAmount)}  |  " +
                            "${contract.installmentsCount} قسط × ${ArabicFormatters.formatEgp(contract.monthlyInstallmentAmount)}  |  " +
                            "المدفوع: ${ArabicFormatters.formatEgp(paidAmount)}  |  " +
                            "المتبقي: ${ArabicFormatters.formatEgp(remainingAmount)}"

                    doc.drawSubBanner(subBannerTitle, subBannerSubtitle)

                    // Monthly installments are ordered by dueDate, unlike legacy installments,
                    // which are ordered by installmentNumber. An empty list draws no table.
                    val sortedInstallments = contractRow.monthlyInstallments.sortedBy { it.dueDate }
                    if (sortedInstallments.isNotEmpty()) {
                        PdfReportGenerator.drawMonthlyInstallmentsTable(doc, sortedInstallments, todayStart)
                    }
                }
            }

            // 4. Payments Table
            if (payments.isNotEmpty()) {
                doc.drawSectionHeader("سجل الإيصالات والمدفوعات (${payments.size})")
                // The weights 0.22 + 0.24 + 0.20 + 0.16 + 0.18 add up to 1.00. Only the notes
                // column is right-aligned.
                val paymentsCols = listOf(
                    PdfTableColumn("رقم الإيصال", 0.22f, PdfTextAlign.CENTER),
                    PdfTableColumn("التاريخ", 0.24f, PdfTextAlign.CENTER),
                    PdfTableColumn("طريقة الدفع", 0.20f, PdfTextAlign.CENTER),
                    PdfTableColumn("المبلغ", 0.16f, PdfTextAlign.CENTER),
                    PdfTableColumn("ملاحظات", 0.18f, PdfTextAlign.RIGHT)
                )

                // Payments keep the order they were given and are not sorted here. Blank notes are
                // shown as "-".
                val paymentsRows = payments.map { payment ->
                    listOf(
                        PdfReportGenerator.PdfCell(payment.receiptNumber, bold = true),
                        PdfReportGenerator.PdfCell(ArabicFormatters.formatDate(payment.paymentDate)),
                        PdfReportGenerator.PdfCell(formatMethodArabic(payment.paymentMethod)),
                        PdfReportGenerator.PdfCell(
                            ArabicFormatters.formatEgp(payment.amount),
                            PdfReportGenerator.colorPaid,
                            true
                        ),
                        PdfReportGenerator.PdfCell(payment.notes.ifBlank { "-" })
                    )
                }
                doc.drawTable(paymentsCols, paymentsRows)
            }

            // The placeholder text appears only when all three sections are empty. The detail card
            // and the totals row are drawn in every case.
            if (legacyContracts.isEmpty() && quickContracts.isEmpty() && payments.isEmpty()) {
                doc.drawParagraph("لا توجد عقود أو دفعات مسجلة لهذا العميل حتى تاريخ إصدار الكشف.")
            }

            // Locale.ENGLISH keeps the timestamp in ASCII digits: eight date digits, an
            // underscore, then four digits of hours and minutes.
            val dateTimeStr = SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH).format(Date())
            // If sanitizing leaves the name blank, "customer" is used so the file name still has a
            // client part.
            val safeClientName = PdfReportGenerator.sanitizeFilename(customer.fullName).ifBlank { "customer" }
            val targetFile = PdfReportGenerator.createPdfFile(
                context,
                "كشف_حساب_${safeClientName}_$dateTimeStr.pdf"
            )
            // The file is created before the document is written into it. A failure in either step
            // goes to the catch below.
            doc.finishAndSave(targetFile)
            return targetFile
        } catch (e: Exception) {
            // abort runs for every caught exception, and the exception itself is not rethrown, so
            // the caller sees only the null result.
            doc.abort()
            return null
        }
    }
}
