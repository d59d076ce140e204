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

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.viewmodel.QestliViewModel
import java.io.File
import java.util.Calendar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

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
    var selectedTab by remember { mutableStateOf(ReportTab.COLLECTION) }
    // Each collectAsState subscribes for as long as the screen is composed. An emission from any
    // of these flows recomposes the whole function and recomputes every derived figure below.
    val payments by viewModel.allPayments.collectAsState()
    val contracts by viewModel.allContracts.collectAsState()
    val installments by viewModel.allInstallments.collectAsState()
    val customers by viewModel.allCustomers.collectAsState()
    val expenses by viewModel.allExpenses.collectAsState()
    val installmentContractViews by viewModel.allInstallmentContractsWithCustomer.collectAsState()
    // Settings can be null, in which case a null currency is handed to every formatCurrency call.
    val settingsState by viewModel.settings.collectAsState()

    // Totals are plain sums over the current lists, so empty lists give 0.0 and a contract count
    // of 0.
    val totalCollected = payments.sumOf { it.amount }
    val totalContracts = contracts.size
    val totalProfit = contracts.sumOf { it.profitAmount }
    val totalContractsValue = contracts.sumOf { it.totalAmount }

    val totalExpenses = expenses.sumOf { it.amount }
    // Calendar.getInstance uses the device time zone. Clearing the hour, minute, second and
    // millisecond moves it to local midnight, so startOfToday is the first millisecond of today.
    val nowCalendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val startOfToday = nowCalendar.timeInMillis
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

    // These four states feed the export dialog at the end. Its dismiss callback sets showPdfDialog
    // back to false, while the file, name and busy flag are passed in as they are.
    val showPdfDialog = remember { mutableStateOf(false) }
    val exportBusy = remember { mutableStateOf(false) }
    val currentPdfFile = remember { mutableStateOf<File?>(null) }
    val currentPdfName = remember { mutableStateOf("") }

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
                        value = com.example.utils.CurrencyUtils.formatCurrency(totalCollected, settingsState?.currency),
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
                        value = com.example.utils.CurrencyUtils.formatCurrency(realizedProfit, settingsState?.currency),
                        color = MaterialTheme.colorScheme.tertiary
                    )
                    // The error colour is used only when some overdue remainder is above zero.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "الأقساط المتأخرة",
                        value = com.example.utils.CurrencyUtils.formatCurrency(overdueAmount, settingsState?.currency),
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
                        value = com.example.utils.CurrencyUtils.formatCurrency(totalExpenses, settingsState?.currency),
                        color = MaterialTheme.colorScheme.error
                    )
                    // Can be negative when expenses exceed the share of profit already collected.
                    CompactStatItem(
                        modifier = Modifier.weight(1f),
                        title = "الربح بعد المصاريف",
                        value = com.example.utils.CurrencyUtils.formatCurrency(netAfterExpenses, settingsState?.currency),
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
                        value = com.example.utils.CurrencyUtils.formatCurrency(realizedProfit, settingsState?.currency),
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
                        text = { Text("التحصيل اليومي", maxLines = 1, softWrap = false, style = MaterialTheme.typography.labelSmall) },
                        unselectedContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                    Tab(
                        selected = selectedTab == ReportTab.EXPENSES,
                        onClick = { selectedTab = ReportTab.EXPENSES },
                        text = { Text("تقارير المصروفات", maxLines = 1, softWrap = false, style = MaterialTheme.typography.labelSmall) },
                        unselectedContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                    Tab(
                        selected = selectedTab == ReportTab.PROFITS,
                        onClick = { selectedTab = ReportTab.PROFITS },
                        text = { Text("تحليل صافي الأرباح", maxLines = 1, softWrap = false, style = MaterialTheme.typography.labelSmall) },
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
            when (selectedTab) {
                ReportTab.COLLECTION -> {
                    // Drops payments marked MISSED and those with zero or negative amounts, then
                    // sorts the rest with the newest paidDate first.
                    val filteredPayments = payments.filter { payment ->
                        payment.status != "MISSED" && payment.amount > 0
                    }.sortedByDescending { it.paidDate }

                    // When every payment is filtered out, a single placeholder item replaces the
                    // ledger.
                    if (filteredPayments.isEmpty()) {
                        item {
                            EmptyStateMessage("لا توجد حركات تحصيل نقدي في قائمة اليوميات حالياً.")
                        }
                    } else {
                        // The items have no key, so the list tracks rows by position.
                        items(filteredPayments) { payment ->
                            val contract = contracts.find { it.id == payment.contractId }
                            // The contract and the customer are each found by a linear search for
                            // every row. When either search finds nothing, the fallback name is
                            // shown.
                            val customer = customers.find { it.id == contract?.customerId }
                            // The title is built from the payment's own contractId, so it appears
                            // even when no contract with that id exists.
                            CompactCollectionLedgerCard(
                                payment = payment,
                                customerName = customer?.fullName ?: "عميل غير معروف",
                                contractTitle = "فاتورة رقم #${payment.contractId}",
                                settings = settingsState
                            )
                        }
                    }
                }

                ReportTab.EXPENSES -> {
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
                                            com.example.utils.CurrencyUtils.formatCurrency(factoryCosts.sumOf { it.amount }, settingsState?.currency),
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
                                            com.example.utils.CurrencyUtils.formatCurrency(purchaseCosts.sumOf { it.amount }, settingsState?.currency),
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
                                expense = expense,
                                settings = settingsState
                            )
                        }
                    }
                }

                // Unlike the other tabs, this one has no empty-state message. With no contracts it
                // shows the two headers and a summary card of zero figures.
                ReportTab.PROFITS -> {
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
                                    valueColor = MaterialTheme.colorScheme.onSurface,
                                    settings = settingsState
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // The prefix strings are passed only for display, and the amounts
                                // themselves stay positive.
                                ProfitAnalysisRow(
                                    label = "العمليات اليومية وإهلاكات الخدمات",
                                    amount = totalExpenses,
                                    valueColor = MaterialTheme.colorScheme.error,
                                    prefix = "-",
                                    settings = settingsState
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                ProfitAnalysisRow(
                                    label = "جملة المبيعات الآجلة لأرباح المحفظة",
                                    amount = totalProfit,
                                    valueColor = MaterialTheme.colorScheme.tertiary,
                                    prefix = "+",
                                    settings = settingsState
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
                                    isBold = true,
                                    settings = settingsState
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
                            collectionRatio = collectionRatio,
                            settings = settingsState
                        )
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
