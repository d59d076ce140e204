/*
 * Builds a PDF report of unpaid installments that are overdue, due today, or due within the coming
 * week, taken from both legacy installments and newer installment contracts. Each qualifying item
 * from either source becomes one local row type. Its status comes from comparing its due date with
 * day boundaries measured from the start of today. The rows are sorted, summed into four KPI boxes
 * and drawn as a table through a PdfReportGenerator composer. The composer is started before any
 * drawing and is either finished into a file or aborted, and the function returns that file or
 * null when any step throws.
 */
package com.example.data.local

import android.content.Context
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Overdue & upcoming installments report.
 */
internal suspend fun buildInstallmentsReportPdf(
    shopSettings: ShopSettings,
    legacyInstallments: List<Installment>,
    installmentContracts: List<InstallmentContractWithCustomer>,
    context: Context,
    customers: List<Customer>,
    contracts: List<Contract>
): File? {
    // A blank or whitespace-only shop name falls back to a fixed Arabic title, so the header is
    // never empty.
    val shopName = shopSettings.shopName.ifBlank { "قسّطلي لإدارة التقسيط" }
    val subtitle = PdfReportGenerator.buildShopSubtitle(shopSettings)
    val composer = PdfReportGenerator.PdfComposer(shopName, subtitle, "تقرير الأقساط المتأخرة والمستحقة")

    return try {
        composer.start()
        // todayEnd is the last millisecond of today (86,400,000 ms per day minus one), so the
        // range todayStart..todayEnd includes both ends.
        val todayStart = PdfReportGenerator.startOfTodayMillis()
        val todayEnd = todayStart + 86_399_999L
        // End of the day seven days after today
        val weekEnd = todayStart + 691_199_999L

        // Local row type that lets both installment sources share one sort, one KPI calculation
        // and one table; sortPriority is 0 for overdue, 1 for due today and 2 for upcoming.
        data class UnifiedRow(
            val sortPriority: Int,
            val customerName: String,
            val phone: String,
            val detail: String,
            val dueDate: Long,
            val statusLabel: String,
            val statusColor: Int,
            val amount: Double
        )

        val rows = mutableListOf<UnifiedRow>()

        // Legacy installments
        legacyInstallments.filter { it.status != "PAID" && it.remainingAmount > 0.0 }.forEach { inst ->
            val cust = customers.find { it.id == inst.customerId }
            // A customer or contract with no matching id yields placeholder text instead of
            // dropping the row.
            val contract = contracts.find { it.id == inst.contractId }
            // A stored OVERDUE status marks the row overdue even when its due date is still ahead.
            // The three flags exclude each other, and overdue is checked first.
            val overdue = inst.status == "OVERDUE" || inst.dueDate < todayStart
            val dueToday = !overdue && (inst.status == "DUE_TODAY" || inst.dueDate in todayStart..todayEnd)
            // Upcoming covers due dates after today up to weekEnd; anything later is left out of
            // the report.
            val upcoming = !overdue && !dueToday && inst.dueDate <= weekEnd

            if (overdue || dueToday || upcoming) {
                // Counts whole days between the due date and the start of today, truncated and
                // raised to at least 1. Due 3 days and 5 hours before todayStart gives 3, and due
                // one hour before gives 0, shown as 1. For rows that are not overdue the value is
                // computed but never displayed.
                val daysLate = ((todayStart - inst.dueDate) / 86_400_000L).toInt().coerceAtLeast(1)
                rows.add(
                    UnifiedRow(
                        sortPriority = if (overdue) 0 else if (dueToday) 1 else 2,
                        customerName = cust?.fullName ?: "عميل",
                        phone = cust?.phone ?: "-",
                        detail = "${contract?.productName ?: "عقد"} • قسط ${inst.installmentNumber}",
                        dueDate = inst.dueDate,
                        statusLabel = when {
                            overdue -> "متأخر $daysLate يوم"
                            dueToday -> "مستحق اليوم"
                            else -> "قادم قريباً"
                        },
                        statusColor = when {
                            overdue -> PdfReportGenerator.colorOverdue
                            dueToday -> PdfReportGenerator.colorWarning
                            else -> PdfReportGenerator.colorEmeraldMid
                        },
                        amount = inst.remainingAmount
                    )
                )
            }
        }

        // New installment contracts
        installmentContracts.forEach { icw ->
            val cust = icw.customer
            // Contract installments have no status string, so only isPaid and the due date decide
            // inclusion. The amount used is the full monthly amount, not a remaining balance.
            icw.monthlyInstallments.filter { !it.isPaid }.forEach { m ->
                val overdue = m.dueDate < todayStart
                val dueToday = !overdue && m.dueDate in todayStart..todayEnd
                val upcoming = !overdue && !dueToday && m.dueDate <= weekEnd
                if (overdue || dueToday || upcoming) {
                    val daysLate = ((todayStart - m.dueDate) / 86_400_000L).toInt().coerceAtLeast(1)
                    rows.add(
                        UnifiedRow(
                            sortPriority = if (overdue) 0 else if (dueToday) 1 else 2,
                            customerName = cust?.fullName ?: "عميل",
                            phone = cust?.phone ?: "-",
                            detail = "عقد تقسيط • قسط شهري ${m.installmentNumber}",
                            dueDate = m.dueDate,
                            statusLabel = when {
                                overdue -> "متأخر $daysLate يوم"
                                dueToday -> "مستحق اليوم"
                                else -> "قادم قريباً"
                            },
                            statusColor = when {
                                overdue -> PdfReportGenerator.colorOverdue
                                dueToday -> PdfReportGenerator.colorWarning
                                else -> PdfReportGenerator.colorEmeraldMid
                            },
                            amount = m.amount
                        )
                    )
                }
            }
        }

        // Sorting by priority, then due date, puts the oldest overdue items first, followed by
        // today's and then the nearest upcoming ones.
        val sorted = rows.sortedWith(compareBy<UnifiedRow> { it.sortPriority }.thenBy { it.dueDate })
        val overdueRows = sorted.filter { it.sortPriority == 0 }
        // This group merges due-today and upcoming rows, matching the combined today / 7-days KPI
        // box.
        val upcomingRows = sorted.filter { it.sortPriority > 0 }

        composer.drawKpiRow(
            listOf(
                PdfKpiBox("أقساط متأخرة", "${overdueRows.size} قسط", PdfReportGenerator.colorOverdue),
                PdfKpiBox("قيمة المتأخرات", ArabicFormatters.formatEgp(overdueRows.sumOf { it.amount }), PdfReportGenerator.colorOverdue),
                PdfKpiBox("مستحق اليوم / 7 أيام", "${upcomingRows.size} قسط", PdfReportGenerator.colorWarning),
                PdfKpiBox("إجمالي المطلوب", ArabicFormatters.formatEgp(sorted.sumOf { it.amount }), PdfReportGenerator.colorEmeraldDark)
            )
        )

        composer.drawSectionHeader("قائمة الأقساط المتأخرة والمستحقة (${sorted.size})")
        // With no rows, a congratulatory paragraph replaces the table.
        if (sorted.isEmpty()) {
            composer.drawParagraph("ممتاز! لا توجد أقساط متأخرة أو مستحقة خلال الأسبوع الحالي.")
        } else {
            // The column width fractions add up to 1.0 of the table width.
            val cols = listOf(
                PdfTableColumn("م", 0.06f, PdfTextAlign.CENTER),
                PdfTableColumn("العميل", 0.21f, PdfTextAlign.RIGHT),
                PdfTableColumn("الموبايل", 0.15f, PdfTextAlign.CENTER),
                PdfTableColumn("البند / القسط", 0.21f, PdfTextAlign.RIGHT),
                PdfTableColumn("الاستحقاق", 0.13f, PdfTextAlign.CENTER),
                PdfTableColumn("الحالة", 0.12f, PdfTextAlign.CENTER),
                PdfTableColumn("المبلغ", 0.12f, PdfTextAlign.CENTER)
            )
            // The first cell is a 1-based running number, and the status and amount cells reuse
            // the row's status color in bold.
            val cells = sorted.mapIndexed { idx, r ->
                listOf(
                    PdfReportGenerator.PdfCell("${idx + 1}"),
                    PdfReportGenerator.PdfCell(r.customerName, bold = true),
                    PdfReportGenerator.PdfCell(r.phone),
                    PdfReportGenerator.PdfCell(r.detail),
                    PdfReportGenerator.PdfCell(ArabicFormatters.formatDate(r.dueDate)),
                    PdfReportGenerator.PdfCell(r.statusLabel, r.statusColor, true),
                    PdfReportGenerator.PdfCell(ArabicFormatters.formatEgp(r.amount), r.statusColor, true)
                )
            }
            composer.drawTable(cols, cells)
        }

        // An English locale keeps Western digits in the file name's timestamp.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH).format(Date())
        val file = PdfReportGenerator.createPdfFile(context, "تقرير_الأقساط_والمتأخرات_$stamp.pdf")
        composer.finishAndSave(file)
        file
    } catch (e: Exception) {
        // Any exception while drawing or saving aborts the composer and returns null, so callers
        // must handle a missing file.
        composer.abort()
        null
    }
}
