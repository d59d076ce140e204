/*
 * Renders the app's right-to-left Arabic business reports as A4 PDF files and hands them to
 * sharing, printing or saving. Each public generate call switches to the IO dispatcher and
 * delegates to a report builder. The helpers here shape rows, subtitles and filenames, while
 * PdfComposer does all the drawing. A composer must be started with start(), which opens page one
 * with the full banner, then fed drawing calls that advance one shared vertical cursor, and
 * finally closed with finishAndSave or abort. Every drawing call measures its text first and calls
 * ensureSpace; a page break stamps a footer on the old page and a compact header on the new one.
 */
package com.example.data.local

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own. Every document, page, cursor and paint lives inside a
 * PdfComposer instance, so separate reports built at the same time do not share drawing state.
 */
object PdfReportGenerator {

    // ============================================================
    // Page geometry (A4, in points)
    // ============================================================

    private const val PAGE_WIDTH = 595
    /**
     * Sizes are in PDF points (1/72 inch). 595 by 842 is A4 portrait, which is also the media size
     * requested when printing.
     */
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 28f
    /**
     * Reserved above the bottom margin for the footer. Content must stop at 842 - 28 - 32 = 782
     * points, while the footer is drawn from 796 downward.
     */
    private const val FOOTER_SPACE = 32f
    /**
     * Width between the side margins, 595 - 2 × 28 = 539 points. Every table weight, card column
     * and KPI box is scaled from this value.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN

    // ============================================================
    // Palette
    // ============================================================

    internal val colorEmeraldDark = Color.parseColor("#064E3B")
    internal val colorEmeraldMid = Color.parseColor("#047857")
    internal val colorGold = Color.parseColor("#D97706")
    internal val colorTextPrimary = Color.parseColor("#0F172A")
    private val colorTextSecondary = Color.parseColor("#475569")
    private val colorSurfaceSoft = Color.parseColor("#F8FAFC")
    private val colorSurfaceAlt = Color.parseColor("#F1F5F9")
    private val colorBorder = Color.parseColor("#CBD5E1")
    /**
     * Status colors: green for paid installments, red for overdue ones and amber for unpaid ones
     * not yet due.
     */
    internal val colorPaid = Color.parseColor("#059669")
    internal val colorOverdue = Color.parseColor("#DC2626")
    internal val colorWarning = Color.parseColor("#B45309")

    // ============================================================
    // Public API
    // ============================================================

    /**
     * Produces a customer account statement (كشف حساب).
     */
    suspend fun generateCustomerStatementPdf(
        context: Context,
        customer: Customer,
        summary: CustomerFinancialSummary,
        legacyContracts: List<Contract>,
        legacyInstallments: List<Installment>,
        payments: List<PaymentRecord>,
        quickContracts: List<InstallmentContractWithCustomer>,
        shopSettings: ShopSettings
    ): File? = withContext(Dispatchers.IO) {
        // withContext moves layout and file writing onto the IO dispatcher, so callers may invoke
        // this from the main thread. The builder's File result is returned unchanged.
        CustomerStatementPdfGenerator(shopSettings, summary, customer, quickContracts, legacyContracts, legacyInstallments, payments, context).generate()
    }

    /**
     * Produces a per-contract installment schedule report (جدول الأقساط).
     */
    suspend fun generateContractSchedulePdf(
        context: Context,
        entry: InstallmentContractWithCustomer,
        shopSettings: ShopSettings
    ): File? = withContext(Dispatchers.IO) {
        buildContractSchedulePdf(shopSettings, entry, context)
    }

    /**
     * Follows the same pattern as the other generators: the work runs on Dispatchers.IO and the
     * builder's File is returned as is.
     */
    suspend fun generateCollectionReportPdf(
        context: Context,
        payments: List<PaymentRecord>,
        customers: List<Customer>,
        contracts: List<Contract>,
        shopSettings: ShopSettings
    ): File? = withContext(Dispatchers.IO) {
        buildCollectionReportPdf(shopSettings, payments, context, customers, contracts)
    }

    suspend fun generateInstallmentsReportPdf(
        context: Context,
        legacyInstallments: List<Installment>,
        customers: List<Customer>,
        contracts: List<Contract>,
        installmentContracts: List<InstallmentContractWithCustomer>,
        shopSettings: ShopSettings
    ): File? = withContext(Dispatchers.IO) {
        buildInstallmentsReportPdf(shopSettings, legacyInstallments, installmentContracts, context, customers, contracts)
    }

    suspend fun generatePnLReportPdf(
        context: Context,
        totalSalesVolume: Double,
        realizedGrossProfit: Double,
        expectedGrossProfit: Double,
        totalExpenses: Double,
        netProfitRealized: Double,
        netProfitExpected: Double,
        expenses: List<Expense>,
        shopSettings: ShopSettings
    ): File? = withContext(Dispatchers.IO) {
        // Arguments go to the builder positionally in its own order, which differs from this
        // function's parameter order. A change to either signature must keep the two lists
        // matched.
        buildPnLReportPdf(shopSettings, totalSalesVolume, realizedGrossProfit, totalExpenses, netProfitRealized, expectedGrossProfit, netProfitExpected, expenses, context)
    }

    /**
     * Produces a payment receipt (إيصال دفع).
     */
    suspend fun generateReceiptPdf(
        context: Context,
        payment: PaymentRecord,
        customer: Customer?,
        shopSettings: ShopSettings
    ): File? = withContext(Dispatchers.IO) {
        buildReceiptPdf(shopSettings, payment, customer, context)
    }

    // ============================================================
    // Sharing, printing and saving
    // ============================================================

    /**
     * Sends an already-generated PDF file to whatever share surface the OS offers.
     * Uses FileProvider so we never expose a raw file:// URI.
     */
    fun sharePdfFile(context: Context, pdfFile: File, chooserTitle: String): Boolean {
        // Any exception is caught and reported as false rather than thrown. Examples are a file
        // outside the FileProvider's configured paths or no activity able to show the chooser.
        return try {
            // The authority is the package name plus ".fileprovider". It has to equal the
            // authority of the provider declared for this app, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdfFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, chooserTitle)
                // The read grant lets the receiving app open the content URI without needing any
                // storage permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Hands the PDF off to Android's print framework. The user can pick a real printer or the
     * Save-as-PDF pseudo-driver from the system print dialog.
     */
    fun printPdfFile(context: Context, pdfFile: File, jobName: String): Boolean {
        return try {
            // The safe cast turns a missing print service into an early false instead of a
            // ClassCastException.
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                ?: return false
            val adapter = PrintPdfAdapter(jobName, pdfFile)
            // Requests A4 so the print output matches the page size the composer draws with.
            val attributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build()
            printManager.print(jobName, adapter, attributes)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Persists the PDF under a user-picked Uri.
     */
    suspend fun savePdfToUri(context: Context, pdfFile: File, targetUri: Uri): Boolean =
        withContext(Dispatchers.IO) { writePdfToUri(context, targetUri, pdfFile) }

    // ============================================================
    // Report helpers
    // ============================================================

    internal fun drawMonthlyInstallmentsTable(
        composer: PdfComposer,
        installments: List<ContractMonthlyInstallment>,
        startOfToday: Long
    ) {
        // Weights 0.1 + 0.22 + 0.22 + 0.2 + 0.26 sum to 1.0, so the five columns span the full
        // 539-point content width; the status column, for example, gets 0.26 × 539 ≈ 140 points.
        // Columns are laid out from right to left, so the installment number sits at the right
        // edge.
        val columns = listOf(
            PdfTableColumn("القسط", 0.1f, PdfTextAlign.CENTER),
            PdfTableColumn("تاريخ الاستحقاق", 0.22f, PdfTextAlign.CENTER),
            PdfTableColumn("تاريخ الدفع الفعلي", 0.22f, PdfTextAlign.CENTER),
            PdfTableColumn("القيمة", 0.2f, PdfTextAlign.CENTER),
            PdfTableColumn("الحالة", 0.26f, PdfTextAlign.CENTER)
        )
        val rows = installments.map { installment ->
            val isOverdue = !installment.isPaid && installment.dueDate < startOfToday
            val statusText = when {
                installment.isPaid -> "مدفوع"
                isOverdue -> "متأخر"
                else -> "غير مدفوع"
            }
            val statusColor = when {
                installment.isPaid -> colorPaid
                isOverdue -> colorOverdue
                else -> colorWarning
            }
            val paidDate = installment.paidDate
            // The actual-payment column stays blank unless the installment is paid and also has a
            // recorded date.
            val paidDateText = if (installment.isPaid && paidDate != null) ArabicFormatters.formatDate(paidDate) else ""
            listOf(
                PdfCell(installment.installmentNumber.toString(), bold = true),
                PdfCell(ArabicFormatters.formatDate(installment.dueDate)),
                PdfCell(paidDateText),
                PdfCell(ArabicFormatters.formatEgp(installment.amount), bold = true),
                PdfCell(statusText, statusColor, true)
            )
        }
        composer.drawTable(columns, rows)
    }

    /**
     * Joins the non-blank phone and address with a bullet separator. If both are blank it returns
     * an empty string, and the composer then draws the shorter 68-point banner without a subtitle
     * line.
     */
    internal fun buildShopSubtitle(settings: ShopSettings): String {
        val parts = mutableListOf<String>()
        if (settings.shopPhone.isNotBlank()) {
            parts.add("هاتف: ${settings.shopPhone}")
        }
        if (settings.shopAddress.isNotBlank()) {
            parts.add(settings.shopAddress)
        }
        return parts.joinToString("  •  ")
    }

    internal fun startOfTodayMillis(): Long {
        // Uses the device's default time zone, so "today" is the local calendar day. Zeroing the
        // time fields yields local midnight, the boundary used for the overdue check.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    internal fun sanitizeFilename(raw: String): String {
        // Trims the input, collapses every run of whitespace or path-unsafe characters into one
        // underscore, then keeps at most 40 characters. For example, "Shop Report: Q1" becomes
        // "Shop_Report_Q1".
        return Regex("[\\\\/:*?\"<>|\\s]+").replace(raw.trim(), "_").take(40)
    }

    /**
     * Only builds the path and does not create the file. Opening a FileOutputStream on it later
     * creates the file, or truncates an existing one with the same name.
     */
    internal fun createPdfFile(context: Context, filename: String): File {
        val dir = File(context.cacheDir, "pdfs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Prune the cache directory down to ten files before adding a new one.
        val existing = dir.listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
        if (existing.size > 10) {
            // Sorting newest first and dropping the first ten deletes only files older than the
            // ten most recent. Pruning happens before the new file is written, so the folder can
            // hold eleven files afterwards.
            existing.drop(10).forEach { it.delete() }
        }
        return File(dir, filename)
    }

    // ============================================================
    // Data classes
    // ============================================================

    internal data class PdfCell(
        val text: String,
        val color: Int = colorTextPrimary,
        val bold: Boolean = false
    )

    /**
     * PDF document builder. Handles A4 portrait layout, header banner, footer page stamp,
     * section banners and a wrapping table renderer.
     */
    internal class PdfComposer(
        private val shopName: String,
        private val shopSubtitle: String,
        private val reportTitle: String
    ) {
        /**
         * One PdfDocument per composer, with pages appended in order. Once finishAndSave or abort
         * closes it, the composer cannot be reused.
         */
        private val document = PdfDocument()
        /**
         * currentPage and canvas stay null until start() opens the first page. Until then every
         * drawing method returns early and draws nothing.
         */
        private var currentPage: PdfDocument.Page? = null
        private var canvas: Canvas? = null
        private var pageNumber = 0
        /**
         * Vertical position in points from the top of the current page. Each drawing call draws at
         * it and then advances it, and a new page resets it to the top margin.
         */
        private var cursorY = MARGIN

        /**
         * The fill and stroke paints are shared and recolored before each use. Every draw must set
         * its color first rather than rely on an earlier call.
         */
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
        }

        /**
         * Captured once when the composer is built, so the printed issue time is when drawing
         * began, not when the file was saved.
         */
        private val issueTimeStr = ArabicFormatters.formatDateTime(System.currentTimeMillis())

        /**
         * Must be called once before any drawing. It opens page one with the full banner.
         */
        fun start() {
            openNewPage(firstPage = true)
        }

        /**
         * Finishes any open page without a footer and closes the document. Errors are ignored so
         * this cleanup itself never throws.
         */
        fun abort() {
            try {
                currentPage?.let { document.finishPage(it) }
                document.close()
            } catch (_: Exception) { }
        }

        /**
         * Stamps the footer on the last page, because openNewPage only stamps pages it leaves. It
         * then writes the whole document and closes it; an IOException from the stream reaches the
         * caller.
         */
        @Throws(IOException::class)
        fun finishAndSave(outputFile: File) {
            val current = currentPage
            if (current != null) {
                drawFooter(current.canvas, pageNumber)
                document.finishPage(current)
                currentPage = null
            }
            FileOutputStream(outputFile).use { stream ->
                document.writeTo(stream)
                stream.flush()
            }
            document.close()
        }

        private fun openNewPage(firstPage: Boolean) {
            // The outgoing page's footer is drawn with the old page number before the counter
            // increments, so page N carries the label for N.
            currentPage?.let { page ->
                drawFooter(page.canvas, pageNumber)
                document.finishPage(page)
            }
            // Page numbers start at 1 and are also used as the PdfDocument page number.
            pageNumber++
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            val page = document.startPage(pageInfo)
            currentPage = page
            canvas = page.canvas
            cursorY = MARGIN
            if (firstPage) {
                drawMainHeaderBanner()
            } else {
                drawContinuationHeader()
            }
        }

        /**
         * The usable bottom is 842 - 28 - 32 = 782 points; if the block would cross it, a
         * continuation page is opened. Returns true on a page break so that drawTable can redraw
         * its column header.
         */
        private fun ensureSpace(neededHeight: Float): Boolean {
            val maxY = PAGE_HEIGHT - MARGIN - FOOTER_SPACE
            if (cursorY + neededHeight > maxY) {
                openNewPage(firstPage = false)
                return true
            }
            return false
        }

        private fun drawMainHeaderBanner() {
            val c = canvas ?: return
            // The 82-point banner leaves room for the subtitle line at top + 54. Without a
            // subtitle the banner shrinks to 68 points.
            val bannerHeight = if (shopSubtitle.isNotBlank()) 82f else 68f
            val banner = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + bannerHeight)
            bgPaint.color = colorEmeraldDark
            c.drawRoundRect(banner, 10f, 10f, bgPaint)

            // Accent stripe on the right edge
            bgPaint.color = colorGold
            c.drawRoundRect(RectF(banner.right - 6f, banner.top, banner.right, banner.bottom), 4f, 4f, bgPaint)

            // The layout's width equals the 334 passed in. Subtracting it from banner.right - 18
            // puts the right edge of the right-aligned text 18 points inside the banner, past the
            // 6-point gold stripe.
            val titleLayout = buildTextLayout(reportTitle, 334, 15f, Color.WHITE, bold = true, align = PdfTextAlign.RIGHT)
            drawLayoutAt(c, titleLayout, banner.right - 18f - titleLayout.width, banner.top + 12f)

            val shopLayout = buildTextLayout(shopName, 334, 11f, Color.parseColor("#FDE68A"), bold = true, align = PdfTextAlign.RIGHT)
            drawLayoutAt(c, shopLayout, banner.right - 18f - shopLayout.width, banner.top + 36f)

            if (shopSubtitle.isNotBlank()) {
                val subLayout = buildTextLayout(shopSubtitle, 334, 8.5f, Color.parseColor("#E2E8F0"), bold = false, align = PdfTextAlign.RIGHT)
                drawLayoutAt(c, subLayout, banner.right - 18f - subLayout.width, banner.top + 54f)
            }

            // Issue timestamp in small text, on the left side of the banner
            val stampLayout = buildTextLayout("تاريخ الإصدار\n$issueTimeStr", 183, 8.5f, Color.parseColor("#E2E8F0"), bold = false, align = PdfTextAlign.LEFT)
            drawLayoutAt(c, stampLayout, banner.left + 14f, banner.top + 18f)

            // The extra 14 points separate the banner from the first content block.
            cursorY += bannerHeight + 14f
        }

        private fun drawContinuationHeader() {
            val c = canvas ?: return
            val bar = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + 30f)
            bgPaint.color = colorSurfaceAlt
            c.drawRoundRect(bar, 6f, 6f, bgPaint)
            // Later pages repeat the title and shop name in a 30-point bar. The cursor advances 40
            // points, so content starts 10 points below the bar.
            val layout = buildTextLayout("$reportTitle — $shopName", (CONTENT_WIDTH - 20f).toInt(), 10f, colorEmeraldDark, bold = true, align = PdfTextAlign.RIGHT)
            drawLayoutAt(c, layout, bar.right - 10f - layout.width, bar.top + 8f)
            cursorY += 40f
        }

        private fun drawFooter(c: Canvas, pageNum: Int) {
            strokePaint.color = colorBorder
            // The rule sits at 842 - 46 = 796, below the 782-point limit enforced by ensureSpace,
            // so content kept within that limit stays above the footer.
            c.drawLine(MARGIN, PAGE_HEIGHT - 46f, PAGE_WIDTH - MARGIN, PAGE_HEIGHT - 46f, strokePaint)
            val footerLayout = buildTextLayout("تم الإصدار عبر تطبيق قسّطلي لإدارة التقسيط", 320, 8f, colorTextSecondary, bold = false, align = PdfTextAlign.RIGHT)
            drawLayoutAt(c, footerLayout, PAGE_WIDTH - MARGIN - footerLayout.width, PAGE_HEIGHT - 41f)
            // The page label goes on the left and the app credit on the right, mirroring the
            // right-to-left reading order.
            val pageLayout = buildTextLayout("صفحة $pageNum", 120, 8f, colorTextSecondary, bold = true, align = PdfTextAlign.LEFT)
            drawLayoutAt(c, pageLayout, MARGIN, PAGE_HEIGHT - 41f)
        }

        // --- Drawing primitives ---

        fun drawSectionHeader(title: String) {
            // Reserves room for the 4-point gap, the 24-point bar and the spacing after it before
            // anything is drawn.
            ensureSpace(34f)
            val c = canvas ?: return
            cursorY += 4f
            val bar = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + 24f)
            bgPaint.color = Color.parseColor("#ECFDF5")
            c.drawRoundRect(bar, 6f, 6f, bgPaint)
            bgPaint.color = colorEmeraldMid
            c.drawRect(bar.right - 4f, bar.top + 3f, bar.right, bar.bottom - 3f, bgPaint)
            val layout = buildTextLayout(title, (CONTENT_WIDTH - 20f).toInt(), 11f, colorEmeraldDark, bold = true, align = PdfTextAlign.RIGHT)
            // Centers the title vertically inside the 24-point bar.
            drawLayoutAt(c, layout, bar.right - 12f - layout.width, bar.top + (24f - layout.height) / 2f)
            cursorY += 32f
        }

        fun drawSubBanner(title: String, subtitle: String) {
            val titleLayout = buildTextLayout(title, (CONTENT_WIDTH - 20f).toInt(), 10f, colorTextPrimary, bold = true, align = PdfTextAlign.RIGHT)
            val subLayout = buildTextLayout(subtitle, (CONTENT_WIDTH - 20f).toInt(), 8.5f, colorTextSecondary, bold = false, align = PdfTextAlign.RIGHT)
            // The height is 8 points of top padding, the title, a 6-point gap and the subtitle.
            // The title is drawn at top + 5 and the subtitle at top + 8 + title height, so both
            // stay inside the box.
            val boxHeight = 8f + titleLayout.height + 6f + subLayout.height
            ensureSpace(boxHeight + 6f)
            val c = canvas ?: return
            val box = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + boxHeight)
            bgPaint.color = colorSurfaceAlt
            c.drawRoundRect(box, 6f, 6f, bgPaint)
            strokePaint.color = colorBorder
            c.drawRoundRect(box, 6f, 6f, strokePaint)
            drawLayoutAt(c, titleLayout, box.right - 10f - titleLayout.width, box.top + 5f)
            drawLayoutAt(c, subLayout, box.right - 10f - subLayout.width, box.top + 8f + titleLayout.height)
            cursorY += boxHeight + 6f
        }

        fun drawKeyValueCard(title: String, pairs: List<Pair<String, String>>) {
            if (pairs.isEmpty()) return
            // Pairs are shown two per row, so an odd count leaves the last row with a single
            // entry. The first pair of each chunk goes in the right-hand column and the second in
            // the left-hand one.
            val rows = pairs.chunked(2)
            // Each column is (539 - 30) / 2 = 254.5 points, truncated to 254 for the layout width.
            val halfWidth = (CONTENT_WIDTH - 30f) / 2f
            val layouts = rows.map { row ->
                val firstLayout = buildTextLayout("${row[0].first}: ${row[0].second}", halfWidth.toInt(), 9.5f, colorTextPrimary, bold = false, align = PdfTextAlign.RIGHT)
                val secondLayout = if (row.size > 1) {
                    buildTextLayout("${row[1].first}: ${row[1].second}", halfWidth.toInt(), 9.5f, colorTextPrimary, bold = false, align = PdfTextAlign.RIGHT)
                } else null
                // A row is as tall as its taller entry plus 6 points of spacing.
                Triple(firstLayout, secondLayout, maxOf(firstLayout.height, secondLayout?.height ?: 0) + 6f)
            }
            // The card height is the sum of the row heights plus 28 points for the title band and
            // 10 points of bottom padding. For example, three rows of 18 points each (spacing
            // included) give 54 + 38 = 92.
            val cardHeight = layouts.sumOf { it.third.toDouble() }.toFloat() + 28f + 10f
            ensureSpace(cardHeight)
            val c = canvas ?: return
            val box = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + cardHeight)
            bgPaint.color = colorSurfaceSoft
            c.drawRoundRect(box, 8f, 8f, bgPaint)
            strokePaint.color = colorBorder
            c.drawRoundRect(box, 8f, 8f, strokePaint)

            val titleLayout = buildTextLayout(title, (CONTENT_WIDTH - 20f).toInt(), 10.5f, colorEmeraldDark, bold = true, align = PdfTextAlign.RIGHT)
            drawLayoutAt(c, titleLayout, box.right - 10f - titleLayout.width, box.top + 7f)

            var rowY = box.top + 28f
            layouts.forEach { (first, second, rowH) ->
                val firstColumnRight = box.right - 10f
                drawLayoutAt(c, first, firstColumnRight - first.width, rowY)
                if (second != null) {
                    // The second entry's right edge is placed at box.right - 20 - halfWidth, one
                    // column width plus a 10-point gutter to the left of the first entry.
                    drawLayoutAt(c, second, box.right - 20f - halfWidth - second.width, rowY)
                }
                rowY += rowH
            }
            cursorY += cardHeight + 12f
        }

        fun drawKpiRow(items: List<PdfKpiBox>) {
            if (items.isEmpty()) return
            val boxCount = items.size
            // Boxes share the content width with 8-point gaps, so three KPIs get (539 - 16) / 3 ≈
            // 174.3 points each. Boxes are filled from the right edge, so the first item is
            // rightmost.
            val boxWidth = (CONTENT_WIDTH - (boxCount - 1) * 8f) / boxCount
            // Boxes have a fixed 50-point height. 62 points are reserved and the cursor moves 64,
            // whatever the label length.
            ensureSpace(62f)
            val c = canvas ?: return
            var x = PAGE_WIDTH - MARGIN
            items.forEach { kpi ->
                x -= boxWidth
                val box = RectF(x, cursorY, x + boxWidth, cursorY + 50f)
                bgPaint.color = Color.WHITE
                c.drawRoundRect(box, 8f, 8f, bgPaint)
                strokePaint.color = colorBorder
                c.drawRoundRect(box, 8f, 8f, strokePaint)
                bgPaint.color = kpi.accentColor
                c.drawRoundRect(RectF(box.left, box.top, box.right, box.top + 4f), 4f, 4f, bgPaint)

                val labelLayout = buildTextLayout(kpi.label, (boxWidth - 10f).toInt(), 8f, colorTextSecondary, bold = false, align = PdfTextAlign.CENTER)
                val numberLayout = buildTextLayout(kpi.value, (boxWidth - 10f).toInt(), 10.5f, kpi.accentColor, bold = true, align = PdfTextAlign.CENTER)
                drawLayoutAt(c, labelLayout, box.left + 5f, cursorY + 9f)
                drawLayoutAt(c, numberLayout, box.left + 5f, cursorY + 25f)
                x -= 8f
            }
            cursorY += 64f
        }

        fun drawParagraph(text: String) {
            // Text wraps at 527 points, with its right edge 6 points inside the margin.
            val layout = buildTextLayout(text, (CONTENT_WIDTH - 12f).toInt(), 9.5f, colorTextSecondary, bold = false, align = PdfTextAlign.RIGHT)
            ensureSpace(layout.height + 12f)
            val c = canvas ?: return
            drawLayoutAt(c, layout, PAGE_WIDTH - MARGIN - 6f - layout.width, cursorY)
            cursorY += layout.height + 10f
        }

        fun drawTable(columns: List<PdfTableColumn>, rows: List<List<PdfCell>>) {
            // An empty column list or row list draws nothing, not even the header.
            if (columns.isEmpty() || rows.isEmpty()) return
            val headerLayouts = columns.map { col ->
                buildTextLayout(col.title, (col.weight * CONTENT_WIDTH - 8f).toInt().coerceAtLeast(10), 8.5f, Color.WHITE, bold = true, align = col.align)
            }
            val headerHeight = (headerLayouts.maxOf { it.height } + 10f).coerceAtLeast(22f)
            // Reserves the header plus roughly one row, so the header is not left alone at the
            // bottom of a page.
            ensureSpace(headerHeight + 24f)
            drawTableHeader(headerHeight, columns, headerLayouts, 4f)

            rows.forEachIndexed { index, row ->
                val rowLayouts = columns.mapIndexed { colIdx, col ->
                    val cell = row.getOrNull(colIdx)
                    // A row with fewer cells than columns shows "-" in primary color in the
                    // missing positions. Cells beyond the column count are ignored.
                    buildTextLayout(cell?.text ?: "-", (col.weight * CONTENT_WIDTH - 8f).toInt().coerceAtLeast(10), 8.5f, cell?.color ?: colorTextPrimary, cell?.bold ?: false, col.align)
                }
                // Row height follows the tallest wrapped cell plus 10 points of padding, with a
                // minimum of 20. A single row taller than a page is drawn whole, not split.
                val rowHeight = (rowLayouts.maxOf { it.height } + 10f).coerceAtLeast(20f)
                // When a row forces a page break, the column header is redrawn at the top of the
                // new page before the row.
                if (ensureSpace(rowHeight)) {
                    drawTableHeader(headerHeight, columns, headerLayouts, 4f)
                }
                val c = canvas ?: return
                val rowRect = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + rowHeight)
                // Rows alternate between white and the soft surface color, counted by data row
                // index even across page breaks.
                bgPaint.color = if (index % 2 == 0) Color.WHITE else colorSurfaceSoft
                c.drawRect(rowRect, bgPaint)
                strokePaint.color = colorBorder
                c.drawLine(rowRect.left, rowRect.bottom, rowRect.right, rowRect.bottom, strokePaint)

                var x = PAGE_WIDTH - MARGIN
                columns.forEachIndexed { colIdx, col ->
                    x -= col.weight * CONTENT_WIDTH
                    val layout = rowLayouts[colIdx]
                    // Each cell is centered vertically. x + 4 is the left padding within the
                    // column, half of the 8 points taken off the layout width.
                    drawLayoutAt(c, layout, x + 4f, cursorY + (rowHeight - layout.height) / 2f)
                }
                cursorY += rowHeight
            }
            // Leaves 12 points of space below the table.
            cursorY += 12f
        }

        /**
         * Walks the columns right to left exactly as drawTable does, so header and body columns
         * line up.
         */
        private fun drawTableHeader(headerHeight: Float, columns: List<PdfTableColumn>, headerLayouts: List<StaticLayout>, cellPadding: Float) {
            val c = canvas ?: return
            val headerRect = RectF(MARGIN, cursorY, PAGE_WIDTH - MARGIN, cursorY + headerHeight)
            bgPaint.color = colorEmeraldDark
            c.drawRoundRect(headerRect, 4f, 4f, bgPaint)
            var x = PAGE_WIDTH - MARGIN
            columns.forEachIndexed { index, col ->
                x -= col.weight * CONTENT_WIDTH
                val layout = headerLayouts[index]
                drawLayoutAt(c, layout, x + cellPadding, cursorY + (headerHeight - layout.height) / 2f)
            }
            cursorY += headerHeight
        }

        // --- Text layout helpers ---

        private fun buildTextLayout(text: String, width: Int, sizePt: Float, color: Int, bold: Boolean, align: PdfTextAlign): StaticLayout {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                // sizePt is used directly as textSize in PDF canvas units, which are points, so
                // 8.5 means 8.5-point text.
                textSize = sizePt
                this.color = color
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            val layoutAlign = when (align) {
                // With the text direction forced to RTL, ALIGN_NORMAL sets text against the right
                // edge and ALIGN_OPPOSITE against the left, which is why RIGHT and LEFT map this
                // way.
                PdfTextAlign.RIGHT -> Layout.Alignment.ALIGN_NORMAL
                PdfTextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
                PdfTextAlign.LEFT -> Layout.Alignment.ALIGN_OPPOSITE
            }
            // The width is floored at 10 so very narrow columns still yield a valid layout. The
            // layout's width equals this value, and callers subtract it from a right edge to
            // right-align blocks.
            return StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width.coerceAtLeast(10))
                .setAlignment(layoutAlign)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setLineSpacing(0f, 1.15f)
                .setIncludePad(false)
                .build()
        }

        private fun drawLayoutAt(canvas: Canvas, layout: StaticLayout, x: Float, y: Float) {
            // Save and restore keep the translation from carrying over into later drawing on the
            // same canvas.
            canvas.save()
            canvas.translate(x, y)
            layout.draw(canvas)
            canvas.restore()
        }
    }
}
