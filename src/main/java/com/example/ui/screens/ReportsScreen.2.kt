/*
 * Builds a reports dashboard in Compose from the view model's flows. Several figures can come from
 * either a shared source or a fallback source, and those choices are made once per recomposition.
 * The results feed the headline cards, the export buttons and three tab bodies: collections,
 * overdue installments and profits. PDF export runs through exportReportPdf, which receives four
 * remembered state holders. Those holders drive the button's enabled flag and the status, message
 * and error lines, so their values persist across recompositions while an export is in progress. A
 * separate button opens a details activity and passes it the number of payment records.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.InstallmentStatus
import com.example.data.model.PaymentRecord
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.statusDue
import com.example.ui.theme.statusHighRisk
import com.example.ui.theme.statusOverdue
import com.example.ui.theme.statusPaid
import com.example.ui.viewmodel.QestliViewModel

/**
 * Takes a modifier and a view model. The view model defaults to the one scoped to the current
 * ViewModelStoreOwner, so repeated recompositions and screens under the same owner share one
 * instance.
 */
@Composable
fun ReportsScreen(
    modifier: Modifier = Modifier,
    viewModel: QestliViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    // Each collectAsState subscribes to a view model flow and recomposes this function whenever
    // that flow emits. Every derived value below is therefore recomputed on each emission.
    val installments by viewModel.allInstallments.collectAsState()
    val payments by viewModel.collectedPayments.collectAsState()
    val dueJune2026 by viewModel.totalDueJune2026.collectAsState()
    val paidJune2026 by viewModel.totalCollectedJune2026.collectAsState()
    val dueEst by viewModel.totalEstimatedProfit.collectAsState()
    val sharedCollected by viewModel.sharedCollected.collectAsState()
    val sharedDueThisMonth by viewModel.sharedDueThisMonth.collectAsState()
    val sharedDueOverdue by viewModel.sharedDueOverdue.collectAsState()
    val sharedExpectedProfit by viewModel.sharedExpectedProfit.collectAsState()
    val sharedAvgMargin by viewModel.sharedAvgProfitMargin.collectAsState()
    val sharedCycleValues by viewModel.sharedCycleValues.collectAsState()

    // The shared this-month figure is used when either shared value is positive, and dueJune2026
    // is used only when both are zero or below. Example: sharedDueThisMonth 0 and sharedDueOverdue
    // 300 give due = 0, not the fallback.
    val due = if (sharedDueThisMonth > 0 || sharedDueOverdue > 0) sharedDueThisMonth else dueJune2026
    val overdue = sharedDueOverdue
    // A non-positive shared profit falls back to totalEstimatedProfit. Example: shared 0 and
    // dueEst 1200 give profit 1200.
    val profit = if (sharedExpectedProfit > 0) sharedExpectedProfit else dueEst
    // The margin fallback is read only when the shared average is not positive. It then comes from
    // avgProfitMargin's current value.
    val margin = if (sharedAvgMargin > 0) sharedAvgMargin else viewModel.avgProfitMargin.collectAsState().value
    // Used only as an argument to exportReportPdf and not shown on screen.
    val nextCycle = sharedCycleValues.nextDue

    // Held in remember, so the selected tab survives recomposition and starts at COLLECTION each
    // time this composable enters the composition.
    var selectedTab by remember { mutableStateOf(ReportTab.COLLECTION) }
    // Captured here because onClick lambdas are not composable and cannot read LocalContext
    // themselves.
    val context = androidx.compose.ui.platform.LocalContext.current
    val overdueInstallments = installments.filter { it.status == InstallmentStatus.OVERDUE }

    // Takes the larger of the shared overdue figure and the sum of per-installment remainders.
    // Overpaid installments are clamped to zero, so they never offset the others. Example:
    // remainders 1000−400=600 and 500−700→0 sum to 600; with a shared value of 450 the result is
    // 600.
    val overdueTotal = overdue.coerceAtLeast(
        overdueInstallments.sumOf { (it.totalDueEgp - it.totalPaidEgp).coerceAtLeast(0.0) }
    )
    val totalCollectedDisplay = sharedCollected
    // Clamped so that collecting more than is due shows zero rather than a negative balance.
    // Example: due 5000 and collected 6200 give 0.
    val balanceDue = (due - totalCollectedDisplay).coerceAtLeast(0.0)

    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // pdfFlagState marks an export in progress. It disables the guarded buttons and shows the
    // status line. The three string holders start empty, which hides their text below.
    val pdfFlagState = remember { mutableStateOf(false) }
    val pdfStatusState = remember { mutableStateOf("") }
    val pdfMessageState = remember { mutableStateOf("") }
    val pdfErrorState = remember { mutableStateOf("") }

    // The outer Column fills the screen. The header Column takes its natural height, and the
    // LazyColumn below takes the rest through weight.
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)
    ) {
        Column(modifier = Modifier.padding(top = 16.dp)) {
            Text(
                text = "مركز التقارير والإيرادات",
                fontSize = 24.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "متابعة حية لإجمالي التحصيلات والأجل وأرباح الدورة الحالية (يونيو 2026).",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(8.dp))
            // The headline balance is the clamped balanceDue, not the raw due figure.
            ReportStatCard(
                title = "إجمالي المتبقي علي العملاء (الأجل)",
                value = ArabicFormatters.formatEgp(balanceDue),
                subtitle = "المبلغ الإجمالي المطلوب تحصيله من العملاء وعمولات الشهر",
                color = statusOverdue
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "الأرباح التاريخية وأرباح الدورة الحالية p.A", fontSize = 13.8.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // Shows profit, which may be the shared value or the fallback chosen above.
            ReportStatCard(
                title = "إجمالي الأرباح المتوقعة (ربح الشهر)",
                value = ArabicFormatters.formatEgp(profit),
                subtitle = "الربح الصافي المرتقب من أنشطة البيع والعمولات خلال الدورة",
                color = statusDue
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "الأرباح التاريخية وأرباح الدورة الحالية p.A", fontSize = 13.8.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // The margin is run through formatEgp and then gets a percent sign appended.
            ReportRow(title = "متوسط نسبة الربح في الدورة", value = "${ArabicFormatters.formatEgp(margin)}%")

            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "خيارات سحب والتقارير المالية", fontSize = 13.8.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // This header button passes selectedTab, so the exported report follows whichever tab
            // is open. It is disabled while pdfFlagState is true, which blocks a second export
            // from here until the flag is cleared.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // PDF export for the current tab
                androidx.compose.material3.OutlinedButton(
                    onClick = {
                        exportReportPdf(
                            scope, pdfFlagState, pdfStatusState, pdfMessageState, pdfErrorState, context,
                            due, overdue, profit, margin, balanceDue, nextCycle,
                            payments, null, null, null, null, null, null,
                            selectedTab
                        )
                    },
                    modifier = Modifier.testTag("collection_pdf_button"),
                    enabled = !pdfFlagState.value,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(text = "📄 PDF", fontSize = 11.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
                }
            }

            // The status line appears only while the flag is set. Its text comes from
            // pdfStatusState.
            if (pdfFlagState.value) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = pdfStatusState.value,
                    fontSize = 11.5.sp,
                    color = statusOverdue,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Black
                )
            }
            // A non-blank error takes precedence over the message, so at most one of the two lines
            // is shown.
            if (pdfErrorState.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "تعذر إنشاء PDF: ${pdfErrorState.value}",
                    fontSize = 11.sp,
                    color = statusHighRisk,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            } else if (pdfMessageState.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = pdfMessageState.value,
                    fontSize = 11.5.sp,
                    color = androidx.compose.ui.graphics.Color(0xFF1D4ED8),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Black
                )
            }

            // selectedTabIndex uses the enum ordinal. The Tab children must therefore stay in the
            // same order as the ReportTab constants COLLECTION, OVERDUE and PROFITS, or the
            // indicator will highlight the wrong tab.
            Spacer(modifier = Modifier.height(16.dp))
            // Tabs
            TabRow(
                selectedTabIndex = selectedTab.ordinal,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary
            ) {
                // Clicking a tab only writes selectedTab. That recomposes the screen and swaps the
                // LazyColumn body through the when below.
                Tab(
                    selected = selectedTab == ReportTab.COLLECTION,
                    onClick = { selectedTab = ReportTab.COLLECTION },
                    text = { Text("التحصيل النقدي", fontSize = 12.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black) }
                )
                Tab(
                    selected = selectedTab == ReportTab.OVERDUE,
                    onClick = { selectedTab = ReportTab.OVERDUE },
                    text = { Text("الأجل", fontSize = 12.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black) }
                )
                Tab(
                    selected = selectedTab == ReportTab.PROFITS,
                    onClick = { selectedTab = ReportTab.PROFITS },
                    text = { Text("الأرباح", fontSize = 12.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black) }
                )
            }
        }

        // weight(1f) gives the list the height left under the header. This needs the parent
        // Column's bounded height from fillMaxSize.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Tab contents
            when (selectedTab) {
                // Collection body. It shows a total card, a header row with actions, then one row
                // per payment record.
                ReportTab.COLLECTION -> {
                    item {
                        // The amount is the shared collected figure, while the receipt count is
                        // the size of the payments list. The two come from separate flows.
                        ReportStatCard(
                            title = "إجمالي المبالغ المحصلة فعلياً",
                            value = ArabicFormatters.formatEgp(totalCollectedDisplay),
                            subtitle = "عدد الإيصالات الصادرة: ${payments.size} إيصال",
                            color = statusPaid
                        )
                    }

                    // The title takes weight(1f) so the action buttons keep their natural width at
                    // the row's end.
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "أحدث التحصيلات (${payments.size})",
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.weight(1f)
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // This export always passes COLLECTION, whatever the selected tab
                                // is. Unlike the header button, it has no enabled condition tied
                                // to pdfFlagState.
                                androidx.compose.material3.OutlinedButton(
                                    onClick = {
                                        exportReportPdf(
                                            scope, pdfFlagState, pdfStatusState, pdfMessageState, pdfErrorState, context,
                                            due, overdue, profit, margin, balanceDue, nextCycle,
                                            payments, null, null, null, null, null, null, ReportTab.COLLECTION
                                        )
                                    },
                                    modifier = Modifier.testTag("collection_pdf_button"),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Text(text = "📄 PDF", fontSize = 11.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
                                }
                                // Launches a separate activity with only the payment count. The
                                // records themselves are not passed.
                                androidx.compose.material3.OutlinedButton(
                                    onClick = {
                                        openCollectionDetails(context, payments)
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Text(text = "عرض التفاصيل 📋", fontSize = 11.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
                                }
                            }
                        }
                    }

                    // LazyColumn requires unique keys, so no two payment records may share month,
                    // date, paid amount and description. Every row gets the same fixed type label.
                    items(
                        payments,
                        key = { line -> "collection-${line.month}-${line.date}-${line.paid}-${line.description}" }
                    ) { line ->
                        StableCollectionLogRow(
                            monthStr = line.month,
                            dateStr = line.date,
                            paidStr = line.paid,
                            typeStr = "تسوية",
                            description = line.description
                        )
                    }
                }
                // Overdue body. It shows the outstanding total card, a header with an export
                // button, then one card per overdue installment.
                ReportTab.OVERDUE -> {
                    item {
                        // Shows overdueTotal, the larger of the shared and per-installment overdue
                        // figures. The count is the number of installments with OVERDUE status.
                        ReportStatCard(
                            title = "الأجل المتأخر قيد التسيير",
                            value = ArabicFormatters.formatEgp(overdueTotal),
                            subtitle = "عدد الأقساط المتأخرة: ${overdueInstallments.size}",
                            color = statusHighRisk
                        )
                    }

                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "المتبقي (${overdueInstallments.size})",
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // Always exports OVERDUE and is disabled while an export is in
                            // progress, like the header button.
                            androidx.compose.material3.Button(
                                onClick = {
                                    exportReportPdf(
                                        scope, pdfFlagState, pdfStatusState, pdfMessageState, pdfErrorState, context,
                                        due, overdue, profit, margin, balanceDue, nextCycle,
                                        payments, null, null, null, null, null, null, ReportTab.OVERDUE
                                    )
                                },
                                modifier = Modifier.testTag("overdue_pdf_button"),
                                enabled = !pdfFlagState.value,
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(text = "📄 تصدير", fontSize = 11.5.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
                            }
                        }
                    }

                    // Keys combine customer name, due date, amount and status, so two overdue
                    // installments must differ in at least one of these. The empty callbacks make
                    // these cards display-only on this screen.
                    items(
                        overdueInstallments,
                        key = { inst -> "overdue-${inst.customerName}-${inst.dueDate}-${inst.amountEgp}-${inst.status}" }
                    ) { inst ->
                        InstallmentCard(
                            installment = inst,
                            onClick = {},
                            onCall = {},
                            onWhatsApp = {}
                        )
                    }
                }
                // Profits body. It shows a collection-rate bar and realised profit, then a block
                // of summary rows.
                ReportTab.PROFITS -> {
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                                .padding(16.dp)
                        ) {
                            Text(
                                text = "أرباح الأجل المنجزة",
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(modifier = Modifier.height(4.dp))

                            // The ratio is zero when due is zero or below, which avoids division
                            // by zero, and it is clamped to 0..1. Example: 3000 collected of 4000
                            // due gives 0.75, shown as 75%; 5000 of 4000 gives 1.0.
                            val paidRatio = if (due > 0) (totalCollectedDisplay / due).coerceIn(0.0, 1.0).toFloat() else 0f
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "معدل التحصيل الإجمالي: %",
                                    style = MaterialTheme.typography.labelSmall
                                )
                                // toInt truncates, so 0.999 displays as 99%.
                                Text(
                                    text = "${(paidRatio * 100).toInt()}%",
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    color = statusPaid
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            // The lambda form of progress reads paidRatio when the indicator
                            // draws.
                            androidx.compose.material3.LinearProgressIndicator(
                                progress = { paidRatio },
                                modifier = Modifier.fillMaxWidth(),
                                color = statusPaid,
                                trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                strokeCap = androidx.compose.ui.graphics.StrokeCap.Round
                            )

                            Spacer(modifier = Modifier.height(12.dp))
                            // For each payment, find takes the first installment that
                            // relatedInstallmentClean matches. With a match and a positive total
                            // due, the paid share of that total scales the installment's expected
                            // profit, times 0.85. Example: paid 500 of 2000 with expected profit
                            // 400 gives 0.25×400×0.85=85. Without a match, the margin is applied
                            // to the paid amount, times 0.9. Example: 1000 at margin 20 gives 180.
                            val actualProfitStable = payments.sumOf { line ->
                                val inst = installments.find { relatedInstallmentClean(line, it) }
                                if (inst != null && inst.totalDueEgp > 0) {
                                    // Clamped so that a payment larger than the installment's
                                    // total due cannot count more than its full expected profit.
                                    val paidFraction = (line.paid / inst.totalDueEgp).coerceIn(0.0, 1.0)
                                    inst.expectedProfitEgp * paidFraction * 0.85
                                } else {
                                    (line.paid * (margin / 100.0)) * 0.9
                                }
                            }
                            ReportRow(
                                title = "صافي الربح المحقق حتي الآن",
                                value = ArabicFormatters.formatEgp(actualProfitStable),
                                color = statusPaid
                            )
                        }
                    }

                    item {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "ملخص النسب المئوية المعتمدة",
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.height(6.dp))

                        // These sums run over all installments, not just overdue ones.
                        val totalPuTotal = installments.sumOf { it.eqPuPercent }
                        val totalLoss = installments.sumOf { it.costPriceEgp }

                        // Averages eqPuPercent over the installment count. When the list is empty,
                        // the divisor is 1 and the sum is zero, so 0 is shown instead of dividing
                        // by zero.
                        ReportRow(
                            title = "متوسط فاتورة النزول p.U",
                            value = "${ArabicFormatters.formatEgp(totalPuTotal / if (installments.isNotEmpty()) installments.size else 1)}%"
                        )
                        // Shows totalLoss, which is the plain sum of costPriceEgp across
                        // installments.
                        ReportRow(
                            title = "إجمالي الخصم الشامل للنزول",
                            value = ArabicFormatters.formatEgp(totalLoss)
                        )
                        ReportRow(
                            title = "حجم عمليات التحصيل بواسطة التطبيق",
                            value = payments.size.toString() + " عملية"
                        )
                        // Counts installments whose isPurchase flag is set.
                        ReportRow(
                            title = "إجمالي المشتريات المكدسة (نزول)",
                            value = installments.count { it.isPurchase }.toString() + " عملية"
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card with a title, a large coloured value and a subtitle. The given colour tints both the value
 * text and the border, which uses 25% alpha.
 */
@Composable
fun ReportStatCard(title: String, value: String, subtitle: String, color: androidx.compose.ui.graphics.Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = androidx.compose.material3.CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        border = androidx.compose.foundation.BorderStroke(1.dp, color.copy(alpha = 0.25f)),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the text column take the row's full width inside the card's padding.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                Spacer(modifier = Modifier.height(2.dp))
                Text(text = value, fontWeight = androidx.compose.ui.text.font.FontWeight.Black, fontSize = 18.sp, color = color)
                Spacer(modifier = Modifier.height(2.dp))
                Text(text = subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Starts the details activity from the given context. The extras are an open_details flag set to
 * true and paid_count holding the number of payment records. The receiving activity must read
 * these exact key names.
 */
private fun openCollectionDetails(
    context: android.content.Context,
    payments: List<PaymentRecord>
) {
    val intent = android.content.Intent(context, com.example.data.ui.DistributorDashboardActivity::class.java).apply {
        putExtra("open_details", true)
        putExtra("paid_count", payments.size)
    }
    // The activity starts on the calling context's task. Nothing on this screen changes when it
    // opens.
    context.startActivity(intent)
}
