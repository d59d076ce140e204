/*
 * Builds a profit and loss PDF from totals the caller has already computed plus the raw expense
 * list. A composer is created and started, then receives, in page order, a KPI row, an
 * income-statement card, a section header, and either a per-category table or an empty-state
 * paragraph. It is then saved to a timestamped file. Only the per-category sums and percentages
 * are computed here. Any exception after the composer exists aborts it and returns null, so the
 * caller gets either a saved file or nothing.
 */
package com.example.data.local

import android.content.Context
import com.example.data.model.Expense
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the profit & loss report PDF using [PdfReportGenerator.PdfComposer].
 *
 * KPI row: gross volume → realized gross profit → total expenses → realized net profit.
 * Table: category, op count, share %, total.
 */
internal suspend fun buildPnLReportPdf(
    shopSettings: ShopSettings,
    totalSalesVolume: Double,
    realizedGrossProfit: Double,
    totalExpenses: Double,
    netProfitRealized: Double,
    expectedGrossProfit: Double,
    netProfitExpected: Double,
    expenses: List<Expense>,
    context: Context
): File? {
    // A blank or whitespace-only shop name falls back to a fixed default, so the header never
    // shows an empty name.
    val shopName = shopSettings.shopName.ifBlank { "قسّطلي لإدارة التقسيط" }
    val composer = PdfReportGenerator.PdfComposer(
        shopName = shopName,
        shopSubtitle = PdfReportGenerator.buildShopSubtitle(shopSettings),
        reportTitle = "قائمة الأرباح والخسائر (P&L)"
    )
    // The catch below covers everything from start through finishAndSave, and calls abort on this
    // same composer whenever any step throws.
    return try {
        composer.start()

        // Only the last box picks its colour from data: a realized net profit of zero or more uses
        // the paid colour, and a negative one uses the overdue colour.
        composer.drawKpiRow(
            listOf(
                PdfKpiBox(
                    "إجمالي المبيعات",
                    ArabicFormatters.formatEgp(totalSalesVolume),
                    PdfReportGenerator.colorEmeraldDark
                ),
                PdfKpiBox(
                    "الربح المحقق",
                    ArabicFormatters.formatEgp(realizedGrossProfit),
                    PdfReportGenerator.colorPaid
                ),
                PdfKpiBox(
                    "إجمالي المصروفات",
                    ArabicFormatters.formatEgp(totalExpenses),
                    PdfReportGenerator.colorOverdue
                ),
                PdfKpiBox(
                    "صافي الربح الفعلي",
                    ArabicFormatters.formatEgp(netProfitRealized),
                    if (netProfitRealized >= 0) PdfReportGenerator.colorPaid else PdfReportGenerator.colorOverdue
                )
            )
        )

        // The expected profit figures appear only in this card; nothing in this function
        // calculates with them.
        composer.drawKeyValueCard(
            title = "ملخص قائمة الدخل",
            pairs = listOf(
                "(+) إجمالي المبيعات بالتقسيط" to ArabicFormatters.formatEgp(totalSalesVolume),
                "(+) مجمل أرباح التقسيط المحصلة" to ArabicFormatters.formatEgp(realizedGrossProfit),
                "(+) إجمالي الأرباح المتوقعة للعقود" to ArabicFormatters.formatEgp(expectedGrossProfit),
                "(-) إجمالي مصروفات المحل" to ArabicFormatters.formatEgp(totalExpenses),
                "(=) صافي الربح الفعلي المحقق" to ArabicFormatters.formatEgp(netProfitRealized),
                "(=) الصافي المتوقع الكلي" to ArabicFormatters.formatEgp(netProfitExpected)
            )
        )

        // The count in the header is the number of expense records, not the number of categories.
        composer.drawSectionHeader("توزيع المصروفات حسب البند (${expenses.size} عملية)")

        // linkedMapOf keeps categories in the order they first appear, so table rows follow input
        // order, not amount or name. For example, categories A, B, A produce row A with 2
        // operations and then row B with 1.
        val grouped = linkedMapOf<String, MutableList<Expense>>()
        for (e in expenses) {
            grouped.getOrPut(e.category) { mutableListOf() }.add(e)
        }

        // An empty expense list leaves no groups, so a paragraph stands in for the table.
        if (grouped.isEmpty()) {
            composer.drawParagraph("لا توجد مصروفات تشغيلية مسجلة حتى الآن.")
        } else {
            // The width fractions add up to exactly 1.0 (0.42 + 0.18 + 0.16 + 0.24).
            val columns = listOf(
                PdfTableColumn("بند المصروف", 0.42f, PdfTextAlign.RIGHT),
                PdfTableColumn("عدد العمليات", 0.18f, PdfTextAlign.CENTER),
                PdfTableColumn("النسبة", 0.16f, PdfTextAlign.CENTER),
                PdfTableColumn("الإجمالي", 0.24f, PdfTextAlign.CENTER)
            )
            // Shares divide by the totalExpenses argument, not by the sum of the listed expenses,
            // so if the two disagree the percentages need not add up to 100.
            val rows = grouped.entries.map { (category, list) ->
                val amount = list.sumOf { it.amount }
                // toInt truncates: 333 out of 1,000 gives 33.3, shown as 33%. A total of zero or
                // less shows 0% on every row and avoids dividing by zero.
                val pct = if (totalExpenses > 0) (amount / totalExpenses * 100).toInt() else 0
                listOf(
                    PdfReportGenerator.PdfCell(category, bold = true),
                    PdfReportGenerator.PdfCell(list.size.toString()),
                    PdfReportGenerator.PdfCell("$pct%"),
                    PdfReportGenerator.PdfCell(ArabicFormatters.formatEgp(amount), PdfReportGenerator.colorOverdue, true)
                )
            }
            composer.drawTable(columns, rows)
        }

        // Locale.ENGLISH keeps the digits in the stamp Western on any device. Because the stamp
        // stops at minutes, two reports made in the same minute get the same file name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH).format(Date())
        val file = PdfReportGenerator.createPdfFile(context, "تقرير_الأرباح_والخسائر_${stamp}.pdf")
        // If creating or saving the file throws, control goes to the catch and null is returned
        // instead of the file.
        composer.finishAndSave(file)
        file
    } catch (e: Exception) {
        composer.abort()
        null
    }
}
