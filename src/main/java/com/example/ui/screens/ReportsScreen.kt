/*
 * Builds a reports screen that turns the view model's live lists of payments, contracts,
 * installments, customers and expenses into summary figures and three tabbed ledgers. Each time
 * the screen composes, it recomputes the totals, the overdue amount and a collection ratio from
 * scratch. The stat panel and the tab bodies then share those values. The selected tab, held in
 * remembered state, decides which list the lazy column draws. A separate set of remembered flags
 * controls an export dialog drawn over the screen. Nothing is cached between passes, so any
 * emission from the view model refreshes every figure together.
 */
package com.example.ui.screens

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.PdfReportGenerator
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.StatusOverdue
import com.example.ui.viewmodel.QestliViewModel
import java.io.File
import java.util.Calendar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads from the view model only through its state flows and writes back only through the dialog's
 * message callback. PrimaryTabRow needs the experimental Material 3 opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(
    viewModel: QestliViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The tab choice lives in plain remember, so it survives recomposition. It returns to
    // COLLECTION whenever the screen leaves composition or the activity is recreated.
    val reportTabState = remember { mutableStateOf(ReportTab.COLLECTION) }
    var selectedTab by reportTabState
    // Each collectAsState subscribes for as long as the screen is composed. An emission from any
    // of these flows recomposes the whole function and recomputes every derived figure below.
    val payments by viewModel.allPayments.collectAsState()
    val contracts by viewModel.allContracts.collectAsState()
    val installments by viewModel.allInstallments.collectAsState()
    val customers by viewModel.allCustomers.collectAsState()
    val expenses by viewModel.allExpenses.collectAsState()
    val installmentContractViews by viewModel.allInstallmentContractsWithCustomer.collectAsState()
    // The shop settings: its name heads the exported reports.
    val settings by viewModel.settings.collectAsState()
    // State holders of the same lists for the exports and the list rows, read when they run.
    val paymentsState = rememberUpdatedState(payments)
    val contractsState = rememberUpdatedState(contracts)
    val installmentsState = rememberUpdatedState(installments)
    val customersState = rememberUpdatedState(customers)
    val expensesState = rememberUpdatedState(expenses)
    val installmentContractsState = rememberUpdatedState(installmentContractViews)
    val shopSettingsState = rememberUpdatedState(settings)

    // Totals are plain sums over the current lists, so empty lists give 0.0 and a contract count
    // of 0.
    val totalCollected = payments.sumOf { it.amount }
    val totalContracts = contracts.size
    val totalProfit = contracts.sumOf { it.profitAmount }
    val totalContractsValue = contracts.sumOf { it.totalAmount }

    val totalExpenses = expenses.sumOf { it.amount }
    // Calendar.getInstance uses the device time zone. Clearing the hour, minute, second and
    // millisecond moves it to local midnight, so startOfToday is the first millisecond of today.
    val startOfToday = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // An installment counts as overdue when it is not PAID and is either already marked OVERDUE or
    // fell due before today's midnight. For example, a PENDING installment due yesterday evening
    // counts, one due later today does not, and a PAID one never does, whatever its date.
    val overdueInstallments = installments.filter { it.status != "PAID" && (it.status == "OVERDUE" || it.dueDate < startOfToday) }
    // Only the unpaid remainder of each overdue installment is summed, so partial payments lower
    // the figure.
    val overdueAmount = overdueInstallments.sumOf { it.remainingAmount }
    val totalCashVolume = contracts.sumOf { it.cashPrice }
    // The ratio is collected money over total contract value, and it is 0.0 when there is no cash
    // volume. coerceAtLeast(1.0) keeps the divisor from reaching zero. Example: 3,000 collected
    // against 12,000 in contract totals gives 0.25. The ratio is not clamped here, so collections
    // above the contract total show a percentage over 100.
    val collectionRatio = if (totalCashVolume > 0.0) totalCollected / totalContractsValue.coerceAtLeast(1.0) else 0.0
    // Profit is treated as earned in proportion to what has been collected, with the ratio clamped
    // to 0..1. With 2,000 total profit and a 0.25 ratio this gives 500. A ratio of 1.3 would still
    // give only 2,000.
    val realizedProfit = totalProfit * collectionRatio.coerceIn(0.0, 1.0)
    // Realized profit minus all expenses. Continuing the example, 500 minus 800 in expenses shows
    // -300.
    val netAfterExpenses = realizedProfit - totalExpenses
    // Takes every contract's profit as eventually collected, so it ignores the ratio. With the
    // same numbers it is 2,000 minus 800, or 1,200, and it is the bottom line of the profits tab.
    val projectedNetAfterExpenses = totalProfit - totalExpenses
    // The overview's figures: what the contracts come to, what of it is still owed after down
    // payments and collections, and the contracts' average profit rate (0 with no contracts).
    val due = totalContractsValue
    val profit = totalProfit
    val margin = if (contracts.isNotEmpty()) contracts.sumOf { it.profitRate } / contracts.size else 0.0
    val totalCollectedDisplay = totalCollected
    // Down payments are never payment records, so they come off here. Clamped so that collecting
    // more than is due shows zero rather than a negative balance. Example: due 5000, 1000 down and
    // 6200 collected give 0.
    val balanceDue = (due - contracts.sumOf { it.downPayment } - totalCollectedDisplay).coerceAtLeast(0.0)
    // Collections month by month, newest first; the current month is flagged.
    val monthFormat = java.text.SimpleDateFormat("MM/yyyy", java.util.Locale.ENGLISH)
    val thisMonth = monthFormat.format(java.util.Date())
    val collectionMonths = payments.sortedByDescending { it.paymentDate }
        .groupBy { monthFormat.format(java.util.Date(it.paymentDate)) }
        .map { (label, list) -> RecordedCollectionMonth(label, list.sumOf { it.amount }, list.size, label == thisMonth) }

    // These four states feed the export dialog at the end. Its dismiss callback sets showPdfDialog
    // back to false, while the file, name and busy flag are passed in as they are.
    val showPdfDialog = remember { mutableStateOf(false) }
    val exportBusy = remember { mutableStateOf(false) }
    val currentPdfFile = remember { mutableStateOf<File?>(null) }
    val currentPdfName = remember { mutableStateOf("") }
    // The export the overview's buttons call: the given report from the figures and lists above.
    val exportReport: (ReportTab) -> Unit = { tab ->
        exportReportPdf(
            coroutineScope, currentPdfName, showPdfDialog, exportBusy, currentPdfFile, context,
            totalContractsValue, realizedProfit, totalProfit, totalExpenses, netAfterExpenses, projectedNetAfterExpenses,
            paymentsState, customersState, contractsState, shopSettingsState, installmentsState, installmentContractsState, expensesState,
            tab
        )
    }

    // The screen is a fixed stat card on top and a lazy list that fills the rest. The card does
    // not scroll with the list.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- COMPACT METRIC STATS PANEL ---
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // The tab row sits inside this same column, so it stays in the fixed card above the
            // scrolling list.
            Column(modifier = Modifier.padding(10.dp)) {
                // Title, shop name, PDF of the open report and the report chips.
                ReportsHeader(
                    coroutineScope, context, paymentsState, customersState, contractsState, shopSettingsState,
                    installmentsState, installmentContractsState, expensesState,
                    totalContractsValue, realizedProfit, totalProfit, totalExpenses, netAfterExpenses, projectedNetAfterExpenses,
                    reportTabState, currentPdfName, showPdfDialog, exportBusy, currentPdfFile
                )
                Text(
                    "إشعارات هامة وتنويهات المحرك المالي",
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                
                // Stats metrics rendered in rows of two for high density
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Each row gives its two items weight(1f), which splits the width evenly
                    // between them regardless of text length.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "إجمالي المحصل",
                        value = ArabicFormatters.formatEgp(totalCollected),
                        color = MaterialTheme.colorScheme.primary
                    )
                    // Counts every contract in the list, whatever its state.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "عدد العقود النشطة",
                        value = "$totalContracts عقد",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Shows realizedProfit, the profit scaled by the clamped collection ratio.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "صافي الربح المحقق",
                        value = ArabicFormatters.formatEgp(realizedProfit),
                        color = MaterialTheme.colorScheme.tertiary
                    )
                    // The error colour is used only when some overdue remainder is above zero.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "الأقساط المتأخرة",
                        value = ArabicFormatters.formatEgp(overdueAmount),
                        color = if (overdueAmount > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "مصروفات التشغيل",
                        value = ArabicFormatters.formatEgp(totalExpenses),
                        color = MaterialTheme.colorScheme.error
                    )
                    // Can be negative when expenses exceed the share of profit already collected.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "الربح بعد المصاريف",
                        value = ArabicFormatters.formatEgp(netAfterExpenses),
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Locale.ENGLISH fixes Latin digits and a dot separator regardless of the
                    // device locale, so 0.25 renders as "25.0%". A ratio of 0.85 and above is
                    // coloured tertiary, 0.5 up to 0.85 primary, and below 0.5 error, so 0.6 shows
                    // in primary.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "تحليل معدل التحصيل",
                        value = "${String.format(java.util.Locale.ENGLISH, "%.1f", collectionRatio * 100)}%",
                        color = if (collectionRatio >= 0.85) MaterialTheme.colorScheme.tertiary else if (collectionRatio >= 0.5) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    )
                    // Shows the same realizedProfit value as the first item of the second row.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "صافي الربح المحقق",
                        value = ArabicFormatters.formatEgp(realizedProfit),
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                // --- TAB SELECTION ---
                PrimaryTabRow(
                    selectedTabIndex = selectedTab.ordinal,
                    containerColor = MaterialTheme.colorScheme.background,
                    divider = {},
                    indicator = {
                        TabRowDefaults.SecondaryIndicator(
                            Modifier.tabIndicatorOffset(selectedTab.ordinal),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                ) {
                    // selectedTabIndex and the indicator both use ReportTab ordinals. These Tab
                    // calls must therefore stay in the same order as the enum constants, or the
                    // highlight will not land under the tapped tab.
                    Tab(
                        selected = selectedTab == ReportTab.COLLECTION,
                        onClick = { selectedTab = ReportTab.COLLECTION },
                        text = ReportsScreenSlots.collectionTabText,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                    Tab(
                        selected = selectedTab == ReportTab.OVERDUE,
                        onClick = { selectedTab = ReportTab.OVERDUE },
                        text = ReportsScreenSlots.overdueTabText,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                    Tab(
                        selected = selectedTab == ReportTab.PROFITS,
                        onClick = { selectedTab = ReportTab.PROFITS },
                        text = ReportsScreenSlots.profitsTabText,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
            }
        }

        // --- COMPACT TAB BODY CONTENT ---
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the branch for the selected tab adds items, so switching tabs rebuilds the list
            // from data already collected. The list's 96 dp bottom padding lets the last row
            // scroll above that much space at the screen's foot.
            // The overview cards stand above every report.
            item { ReportsOverview(balanceDue, profit, margin, exportBusy, currentPdfName) }
            when (selectedTab) {
                ReportTab.COLLECTION -> {
                    // Drops payments with zero or negative amounts, then sorts the rest with the
                    // newest paymentDate first.
                    val filteredPayments = payments.filter { payment ->
                        payment.amount > 0
                    }.sortedByDescending { it.paymentDate }
                    collectionSummaryItems(
                        totalCollectedDisplay, payments.size, collectionMonths, exportReport,
                        { shareCsvReport(context, paymentsState, customersState, contractsState) }
                    )

                    // When every payment is filtered out, a single placeholder item replaces the
                    // ledger.
                    if (filteredPayments.isEmpty()) {
                        item {
                            EmptyStateMessage("لا توجد حركات تحصيل نقدي في قائمة اليوميات حالياً.")
                        }
                    } else {
                        // Keyed by the payment's id; every row has the same (null) content type.
                        items(
                            filteredPayments.size,
                            key = ReportsPaymentKeyAt({ (it as PaymentRecord).id }, filteredPayments),
                            contentType = ReportsPaymentContentTypeAt(ReportsNullContentType, filteredPayments)
                        ) { ReportsPaymentItemContent(filteredPayments, customersState, contractsState).invoke(this, it) }
                    }
                }

                ReportTab.OVERDUE -> {
                    item {
                        overdueReportSection(
                            totalContractsValue, viewModel, coroutineScope, context,
                            paymentsState, customersState, contractsState, shopSettingsState,
                            installmentsState, installmentContractsState,
                            realizedProfit, totalProfit, totalExpenses, netAfterExpenses, projectedNetAfterExpenses,
                            expensesState, currentPdfName, showPdfDialog, exportBusy, currentPdfFile
                        )
                    }
                    // One card per overdue installment, keyed by its id.
                    items(
                        overdueInstallments.size,
                        key = ReportsOverdueKeyAt({ "overdue-${(it as Installment).id}" }, overdueInstallments),
                        contentType = ReportsOverdueContentTypeAt(ReportsNullContentType, overdueInstallments)
                    ) { ReportsOverdueItemContent(overdueInstallments, startOfToday, customersState, contractsState).invoke(this, it) }
                }

                // Unlike the other tabs, this one has no empty-state message. With no contracts it
                // shows the two headers and a summary card of zero figures.
                ReportTab.PROFITS -> {
                    item {
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface)
                        ) {
                            pnlCardContent(
                                netAfterExpenses, viewModel, coroutineScope, context,
                                paymentsState, customersState, contractsState, shopSettingsState,
                                installmentsState, installmentContractsState,
                                totalContractsValue, realizedProfit, totalProfit, totalExpenses, projectedNetAfterExpenses,
                                expensesState, currentPdfFile, currentPdfName, exportBusy, showPdfDialog
                            )
                        }
                    }
                    // Projected vs collections
                    item {
                        Text(
                            "توزيع سيولة الأرباح والأموال الموظفة في النظام",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.05f))
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                // Cash volume is shown for reference only and does not enter the
                                // bottom-line figure.
                                ProfitAnalysisRow(
                                    label = "حجم الأموال النقدي الخارج للبيع",
                                    amount = totalCashVolume,
                                    valueColor = MaterialTheme.colorScheme.onSurface
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // The prefix strings are passed only for display, and the amounts
                                // themselves stay positive.
                                ProfitAnalysisRow(
                                    label = "العمليات اليومية وإهلاكات الخدمات",
                                    amount = totalExpenses,
                                    valueColor = MaterialTheme.colorScheme.error,
                                    prefix = "-"
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                ProfitAnalysisRow(
                                    label = "جملة المبيعات الآجلة لأرباح المحفظة",
                                    amount = totalProfit,
                                    valueColor = MaterialTheme.colorScheme.tertiary,
                                    prefix = "+"
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f), thickness = 1.dp)
                                Spacer(modifier = Modifier.height(6.dp))
                                // The bottom line is projectedNetAfterExpenses, which equals the
                                // third row minus the second. The first row does not enter it.
                                ProfitAnalysisRow(
                                    label = "صافي رأس المال والربح المتحصل بعد التصفية",
                                    amount = projectedNetAfterExpenses,
                                    valueColor = MaterialTheme.colorScheme.primary,
                                    isBold = true
                                )
                            }
                        }
                    }

                    item {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            "تفاصيل حالة المحفظة المالية المحققة حقيقياً",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    // Every contract gets the same screen-wide collectionRatio rather than a
                    // figure of its own. Its customer name comes from a linear search, with a
                    // fallback when none matches.
                    items(contracts) { contract ->
                        CompactProfitAnalysisCard(
                            contract = contract,
                            customerName = customers.find { it.id == contract.customerId }?.fullName ?: "عميل غير معروف",
                            collectionRatio = collectionRatio
                        )
                    }
                    profitRatioItems(due, totalCollectedDisplay, payments, installments, contracts, margin)
                    // The expenses that the profit and loss subtracts, by category and one by one.
                    // An empty expense list shows only the placeholder and skips the category
                    // cards.
                    if (expenses.isEmpty()) {
                        item {
                            EmptyStateMessage("لا توجد حركات مصروفات مسجلة لنشاط المطاحن المطحني حالياً.")
                        }
                    } else {
                        // Categorize sum
                        val factoryCosts = expenses.filter { it.category == "FACTORY_COST" }
                        // Only the FACTORY_COST and PURCHASE_COST categories get their own totals.
                        // Expenses in any other category still count in totalExpenses above but
                        // appear in neither card.
                        val purchaseCosts = expenses.filter { it.category == "PURCHASE_COST" }
                        
                        // Both category cards share one list item and sit centred side by side at
                        // a fixed 110 by 75 dp, so each amount has to fit that width at 11 sp.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Card(
                                    modifier = Modifier.size(width = 110.dp, height = 75.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.06f))
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            "تكاليف المطحنة",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.tertiary,
                                            fontSize = 10.sp
                                        )
                                        Spacer(modifier = Modifier.height(2.dp))
                                        // The category sum is computed inline each time this item
                                        // composes.
                                        Text(
                                            ArabicFormatters.formatEgp(factoryCosts.sumOf { it.amount }),
                                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Black),
                                            fontSize = 11.sp
                                        )
                                    }
                                }

                                Spacer(modifier = Modifier.width(16.dp))

                                Card(
                                    modifier = Modifier.size(width = 110.dp, height = 75.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.06f))
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            "تكاليف الشراء",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.error,
                                            fontSize = 10.sp
                                        )
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text(
                                            ArabicFormatters.formatEgp(purchaseCosts.sumOf { it.amount }),
                                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Black),
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                        }

                        // The full expense ledger follows the summary item, with the newest
                        // expenseDate first.
                        items(expenses.sortedByDescending { it.expenseDate }) { expense ->
                            CompactExpenseLedgerCard(
                                expense = expense
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn after the Column at the same level, so it shows over the screen while
    // the flag is true. Messages it raises go to viewModel.showMessage.
    if (showPdfDialog.value) {
        PdfExportActionDialog(
            currentPdfFile.value,
            currentPdfName.value,
            exportBusy.value,
            { showPdfDialog.value = false },
            { viewModel.showMessage(it) }
        )
    }
}


/*
 * Exports one of three shop reports as a PDF and drives the Compose state that a report dialog
 * reads. The caller passes mutable holders for the title, dialog visibility, progress flag and
 * result file, plus precomputed profit totals and State-wrapped data lists. The UI state is set at
 * once, and then a coroutine on the given scope calls the matching PdfReportGenerator method and
 * publishes the file. The lists are read through value inside the coroutine, so they hold whatever
 * the state contains when the coroutine runs.
 */
// Sets the report title, opens the dialog, builds the chosen report in a coroutine,
// and then stores the generated file.
internal fun exportReportPdf(
    scope: CoroutineScope,
    reportTitle: MutableState<String>,
    reportDialogVisible: MutableState<Boolean>,
    isGeneratingPdf: MutableState<Boolean>,
    generatedPdfFile: MutableState<File?>,
    context: Context,
    totalSalesVolume: Double,
    realizedGrossProfit: Double,
    totalProfitExpected: Double,
    totalExpenses: Double,
    netProfitRealized: Double,
    netProfitExpected: Double,
    allPayments: State<List<PaymentRecord>>,
    allCustomers: State<List<Customer>>,
    allContracts: State<List<Contract>>,
    settings: State<ShopSettings>,
    allInstallments: State<List<Installment>>,
    allInstallmentContracts: State<List<InstallmentContractWithCustomer>>,
    allExpenses: State<List<Expense>>,
    tab: ReportTab
) {
    // This when is exhaustive over ReportTab, so adding a tab requires both a new title here and a
    // new generator branch below.
    val title = when (tab) {
        ReportTab.COLLECTION -> "تقرير التحصيلات"
        ReportTab.OVERDUE -> "تقرير الأقساط المتأخرة والمستحقة"
        ReportTab.PROFITS -> "تقرير الأرباح والخسائر (P&L)"
    }
    reportTitle.value = title
    reportDialogVisible.value = true
    isGeneratingPdf.value = true
    // The previous file is cleared before launching, so the dialog never pairs an older PDF with
    // the new title while generation is in progress.
    generatedPdfFile.value = null

    scope.launch {
        val file = when (tab) {
            ReportTab.COLLECTION -> {
                PdfReportGenerator.generateCollectionReportPdf(
                    context,
                    allPayments.value,
                    allCustomers.value,
                    allContracts.value,
                    settings.value
                )
            }
            ReportTab.OVERDUE -> {
                PdfReportGenerator.generateInstallmentsReportPdf(
                    context,
                    allInstallments.value,
                    allCustomers.value,
                    allContracts.value,
                    allInstallmentContracts.value,
                    settings.value
                )
            }
            ReportTab.PROFITS -> {
                // The profit-and-loss report takes the caller's precomputed totals as plain
                // values, and reads only the expenses list from state.
                PdfReportGenerator.generatePnLReportPdf(
                    context,
                    totalSalesVolume,
                    realizedGrossProfit,
                    totalProfitExpected,
                    totalExpenses,
                    netProfitRealized,
                    netProfitExpected,
                    allExpenses.value,
                    settings.value
                )
            }
        }
        // The file is stored before the flag is cleared, so any observer that sees generation
        // finished already has the new file.
        generatedPdfFile.value = file
        isGeneratingPdf.value = false
    }
}


/*
 * Builds parts of the reports screen: a CSV share helper, a stat card for overdue installments, a
 * header row with PDF export and text-share buttons, and an elevated card wrapping the overdue
 * section. Payments, customers, contracts and shop settings arrive as Compose State holders. They
 * are read only when a report is built or a button is clicked, so each export uses the values
 * current at that moment. The financial totals and the four MutableState export holders are
 * passed through unchanged toward exportReportPdf. The LazyItemScope receivers mean these
 * composables can only be called inside a lazy list item.
 */
// --- CSV report ---
internal fun shareCsvReport(
    context: Context,
    paymentsState: State<List<PaymentRecord>>,
    customersState: State<List<Customer>>,
    contractsState: State<List<Contract>>,
) {
    // Delegating with by reads each State's value on every access; each one is read once below, so
    // the CSV is built from a single snapshot of the three lists.
    val payments by paymentsState
    val customers by customersState
    val contracts by contractsState
    val csv = buildPaymentsCsv(payments, customers, contracts)
    // The CSV text is handed to ArabicFormatters.shareText with a file name ending in .csv.
    ArabicFormatters.shareText(context, "تقرير_التحصيلات.csv", csv)
}

/**
 * The amount and the list come in separately, and nothing checks that they agree. With amount
 * 1500.0 and a list of 3 installments, the card shows the formatted 1500 and a count of 3.
 */
@Composable
private fun LazyItemScope.overdueCountCard(
    amount: Double,
    list: List<Installment>,
) {
    // The subtitle uses list.size, so an empty list shows a count of 0 rather than hiding the
    // card.
    ReportStatCard(
        title = "إجمالي المبالغ المتأخرة",
        value = ArabicFormatters.formatEgp(amount),
        subtitle = "عدد الأقساط المتأخرة: ${list.size} قسط",
        color = StatusOverdue,
    )

}

// Header of the overdue list with the PDF export and text-share actions.
@Composable
private fun LazyItemScope.overdueActionsRow(
    scope: CoroutineScope,
    context: Context,
    paymentsState: State<List<PaymentRecord>>,
    customersState: State<List<Customer>>,
    contractsState: State<List<Contract>>,
    shopSettings: State<ShopSettings>,
    installmentsState: State<List<Installment>>,
    installmentContractsState: State<List<InstallmentContractWithCustomer>>,
    salesVolume: Double,
    realizedGross: Double,
    expectedGross: Double,
    totalExpenses: Double,
    netProfit: Double,
    netExpected: Double,
    expensesState: State<List<Expense>>,
    overdueInstallments: List<Installment>,
    reportTitle: MutableState<String>,
    reportDialogVisible: MutableState<Boolean>,
    isGeneratingPdf: MutableState<Boolean>,
    generatedPdfFile: MutableState<File?>,
) {
    // SpaceBetween, together with the weighted title, keeps the action buttons against the far
    // edge of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all width the buttons do not need, so a long title
        // shrinks or wraps instead of pushing the buttons off screen.
        Text(
            "قائمة الأقساط المتأخرة",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // The PDF button forwards every state, total and export flag to exportReportPdf with
        // ReportTab.OVERDUE. The share button reads customersState, contractsState and
        // shopSettings at click time, but uses the overdueInstallments list captured when this row
        // was composed.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // PDF button
            OutlinedButton(
                onClick = {
                    exportReportPdf(
                        scope,
                        reportTitle,
                        reportDialogVisible,
                        isGeneratingPdf,
                        generatedPdfFile,
                        context,
                        salesVolume,
                        realizedGross,
                        expectedGross,
                        totalExpenses,
                        netProfit,
                        netExpected,
                        paymentsState,
                        customersState,
                        contractsState,
                        shopSettings,
                        installmentsState,
                        installmentContractsState,
                        expensesState,
                        ReportTab.OVERDUE,
                    )
                },
                modifier = Modifier.testTag("overdue_pdf_button"),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                content = ReportsScreenSlots.overduePdfButtonLabel,
            )

            // Share text button
            OutlinedButton(
                onClick = {
                    val text = buildOverdueReportText(
                        overdueInstallments,
                        customersState.value,
                        contractsState.value,
                        shopSettings.value.shopName,
                    )
                    ArabicFormatters.shareText(context, "تقرير_المتأخرات", text)
                },
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                content = ReportsScreenSlots.overdueShareTextButtonLabel,
            )
        }
    }
}

/**
 * Arguments go in a different order than overdueActionsRow takes them: salesVolume comes first
 * and model is added. This order has to match overdueReportSectionContent.
 */
@Composable
private fun LazyItemScope.overdueReportSection(
    salesVolume: Double,
    model: QestliViewModel,
    scope: CoroutineScope,
    context: Context,
    paymentsState: State<List<PaymentRecord>>,
    customersState: State<List<Customer>>,
    contractsState: State<List<Contract>>,
    shopSettings: State<ShopSettings>,
    installmentsState: State<List<Installment>>,
    installmentContractsState: State<List<InstallmentContractWithCustomer>>,
    realizedGross: Double,
    expectedGross: Double,
    totalExpenses: Double,
    netProfit: Double,
    netExpected: Double,
    expensesState: State<List<Expense>>,
    reportTitle: MutableState<String>,
    reportDialogVisible: MutableState<Boolean>,
    isGeneratingPdf: MutableState<Boolean>,
    generatedPdfFile: MutableState<File?>,
) {
    // The twenty arguments are passed by position. Swapping two of the same type, such as the
    // Double totals or the two Boolean holders, still compiles but silently mixes up values.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 3.dp),
    ) { overdueReportSectionContent(
        salesVolume,
        model,
        scope,
        context,
        paymentsState,
        customersState,
        contractsState,
        shopSettings,
        installmentsState,
        installmentContractsState,
        realizedGross,
        expectedGross,
        totalExpenses,
        netProfit,
        netExpected,
        expensesState,
        reportTitle,
        reportDialogVisible,
        isGeneratingPdf,
        generatedPdfFile,
        ) }
}

/**
 * One collection row: the receipt in the ledger card under its customer's name, or a fallback
 * name when no customer matches.
 */
@Composable
fun ReportsPaymentRow(pay: PaymentRecord, cust: Customer?, cont: Contract?) {
    // The title is built from the payment's own contractId, so it appears even when no contract
    // with that id exists.
    CompactCollectionLedgerCard(
        payment = pay,
        customerName = cust?.fullName ?: "عميل غير معروف",
        contractTitle = cont?.contractNumber?.let { "عقد رقم $it" } ?: "فاتورة رقم #${pay.contractId}"
    )
}

/**
 * Inside the overdue card: the overdue total and count, then the PDF and text-share actions. The
 * overdue installments are those the screen counts: not PAID, and OVERDUE or due before today.
 */
@Composable
private fun LazyItemScope.overdueReportSectionContent(
    salesVolume: Double,
    model: QestliViewModel,
    scope: CoroutineScope,
    context: Context,
    paymentsState: State<List<PaymentRecord>>,
    customersState: State<List<Customer>>,
    contractsState: State<List<Contract>>,
    shopSettings: State<ShopSettings>,
    installmentsState: State<List<Installment>>,
    installmentContractsState: State<List<InstallmentContractWithCustomer>>,
    realizedGross: Double,
    expectedGross: Double,
    totalExpenses: Double,
    netProfit: Double,
    netExpected: Double,
    expensesState: State<List<Expense>>,
    reportTitle: MutableState<String>,
    reportDialogVisible: MutableState<Boolean>,
    isGeneratingPdf: MutableState<Boolean>,
    generatedPdfFile: MutableState<File?>,
) {
    val startOfToday = PdfReportGenerator.startOfTodayMillis()
    val overdue = installmentsState.value.filter { it.status != "PAID" && (it.status == "OVERDUE" || it.dueDate < startOfToday) }
    Column(modifier = Modifier.padding(12.dp)) {
        overdueCountCard(overdue.sumOf { it.remainingAmount }, overdue)
        Spacer(modifier = Modifier.height(10.dp))
        overdueActionsRow(
            scope, context, paymentsState, customersState, contractsState, shopSettings,
            installmentsState, installmentContractsState,
            salesVolume, realizedGross, expectedGross, totalExpenses, netProfit, netExpected,
            expensesState, overdue, reportTitle, reportDialogVisible, isGeneratingPdf, generatedPdfFile,
        )
    }
}
