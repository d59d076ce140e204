/*
 * Builds parts of the reports screen: a CSV share helper, a stat card for overdue installments, a
 * header row with PDF export and text-share buttons, and an elevated card wrapping the overdue
 * section. Payments, customers, contracts and shop settings arrive as Compose State holders. They
 * are read only when a report is built or a button is clicked, so each export uses the values
 * current at that moment. The financial totals and the four MutableState<Boolean> export flags are
 * passed through unchanged toward exportReportPdf. The LazyItemScope receivers mean these
 * composables can only be called inside a lazy list item.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.StatusOverdue
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.CoroutineScope

// --- CSV report ---
private fun shareCsvReport(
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
    exportState1: State<*>,
    exportState2: State<*>,
    totalRevenue: Double,
    totalCollections: Double,
    totalCosts: Double,
    totalExpenses: Double,
    netProfit: Double,
    averageRevenue: Double,
    exportState3: State<*>,
    overdueInstallments: List<Installment>,
    isExporting: MutableState<Boolean>,
    exportingMonthly: MutableState<Boolean>,
    exportingPayments: MutableState<Boolean>,
    exportingMobile: MutableState<Boolean>,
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
                        isExporting,
                        exportingMonthly,
                        exportingPayments,
                        exportingMobile,
                        context,
                        totalRevenue,
                        totalCollections,
                        totalCosts,
                        totalExpenses,
                        netProfit,
                        averageRevenue,
                        paymentsState,
                        customersState,
                        contractsState,
                        shopSettings,
                        exportState1,
                        exportState2,
                        exportState3,
                        ReportTab.OVERDUE,
                    )
                },
                modifier = Modifier.testTag("overdue_pdf_button"),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) { Text("PDF", fontSize = 11.sp) }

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
            ) { Text("مشاركة", fontSize = 11.sp) }
        }
    }
}

/**
 * Arguments go in a different order than overdueActionsRow takes them: totalRevenue comes first
 * and model is added. This order has to match overdueReportSectionContent.
 */
@Composable
private fun LazyItemScope.overdueReportSection(
    totalRevenue: Double,
    model: QestliViewModel,
    scope: CoroutineScope,
    context: Context,
    paymentsState: State<List<PaymentRecord>>,
    customersState: State<List<Customer>>,
    contractsState: State<List<Contract>>,
    shopSettings: State<ShopSettings>,
    exportState1: State<*>,
    exportState2: State<*>,
    totalCollections: Double,
    totalCosts: Double,
    totalExpenses: Double,
    netProfit: Double,
    averageRevenue: Double,
    exportState3: State<*>,
    isExporting: MutableState<Boolean>,
    exportingMonthly: MutableState<Boolean>,
    exportingPayments: MutableState<Boolean>,
    exportingMobile: MutableState<Boolean>,
) {
    // The twenty arguments are passed by position. Swapping two of the same type, such as the
    // Double totals or the Boolean flags, still compiles but silently mixes up values.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 3.dp),
    ) { overdueReportSectionContent(
        totalRevenue,
        model,
        scope,
        context,
        paymentsState,
        customersState,
        contractsState,
        shopSettings,
        exportState1,
        exportState2,
        totalCollections,
        totalCosts,
        totalExpenses,
        netProfit,
        averageRevenue,
        exportState3,
        isExporting,
        exportingMonthly,
        exportingPayments,
        exportingMobile,
        ) }
}
