/*
 * Builds the body of the profit-and-loss card from figures the caller has already computed, so
 * nothing is summed or derived here. The sign of netProfit picks every colour, icon and heading.
 * Zero or above gets the paid palette and the rising icon, and anything below zero gets the
 * overdue palette and the falling icon. Button clicks hand the figures and state holders to the
 * PDF export, share and report functions, which do the actual work. The state holders are passed
 * on unread, so this layout does not recompose when their values change.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.statusOverdue
import com.example.ui.theme.statusPaid
import com.example.ui.viewmodel.QestliViewModel
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Profit and loss card: header with PDF and share buttons, net result box,
// breakdown rows and the report button.
@Composable
private fun ColumnScope.pnlCardContent(
    netProfit: Double,
    model: QestliViewModel,
    scope: CoroutineScope,
    context: Context,
    exportState: State<Int>,
    startDate: State<LocalDate>,
    endDate: State<LocalDate>,
    showPreview: State<Boolean>,
    filter: State<ReportFilter>,
    sortOrder: State<ReportSort>,
    installmentSales: Double,
    installmentProfit: Double,
    cashTotal: Double,
    totalExpenses: Double,
    totalOutstanding: Double,
    badgeState: State<String>,
    pdfUri: MutableState<String?>,
    pdfName: MutableState<String>,
    pdfProgress: MutableState<Int>,
    pdfDialog: MutableState<Boolean>
) {
    // Everything sits in one padded Column, which becomes a single child of the caller's
    // ColumnScope.
    Column(modifier = Modifier.padding(16.dp)) {
        // SpaceBetween pushes the title group to the start edge and the two action buttons to the
        // end edge. When the layout direction is right-to-left, these sides swap on screen.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A netProfit of exactly 0 takes the profit branch, so a break-even period shows
                // the rising icon in the paid colour. The null content description marks the icon
                // as decorative for accessibility.
                Icon(
                    imageVector = if (netProfit >= 0) Icons.Filled.TrendingUp else Icons.Filled.TrendingDown,
                    contentDescription = null,
                    tint = if (netProfit >= 0) statusPaid else statusOverdue
                )
                Spacer(Modifier.width(8.dp))
                Text("قائمة الأرباح والخسائر الشاملة (P&L)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A click passes every figure and the coroutine scope to exportPnlPdf. It also
                // passes the four MutableState holders (uri, name, progress, dialog flag) along
                // with the read-only export, date, preview, filter, sort and badge states. The
                // card itself never reads any of these. The test tag lets UI tests locate this
                // button.
                OutlinedButton(
                    onClick = { exportPnlPdf(scope, pdfUri, pdfName, pdfProgress, pdfDialog, context, installmentSales, installmentProfit, cashTotal, totalExpenses, netProfit, totalOutstanding, exportState, startDate, endDate, showPreview, filter, sortOrder, badgeState) },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.testTag("pnl_pdf_button")
                ) { exportButtonLabel() }
                // Sharing takes the same figures but no scope or PDF state. cashTotal reaches the
                // user only through these two actions, because no breakdown row displays it.
                OutlinedButton(
                    onClick = { sharePnlSummary(installmentSales, installmentProfit, cashTotal, totalExpenses, netProfit, totalOutstanding, context, badgeState, showPreview) },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    shape = RoundedCornerShape(8.dp)
                ) { shareButtonLabel() }
            }
        }
        
        Spacer(Modifier.height(14.dp))

        // Theme colours are fetched once and reused for the result box, the breakdown rows and all
        // sign-dependent text.
        val c = QestliTheme.colors
        // Clip comes before background so the tint is cut to the rounded corners. Padding comes
        // last so it insets the content rather than shrinking the tinted area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (netProfit >= 0) c.paidContainer else c.overdueContainer)
                .padding(14.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    // Heading text and colour both follow the sign. For netProfit = -250, the loss
                    // heading appears in the overdue content colour. For 0, the profit heading
                    // appears in the paid colour.
                    Text(
                        text = if (netProfit >= 0) "صافي الربح الفعلي بعد المصروفات" else "صافي خسارة الفترة بعد المصروفات",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (netProfit >= 0) c.paidContent else c.overdueContent
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = ArabicFormatters.formatEgp(netProfit),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = if (netProfit >= 0) c.paidContent else c.overdueContent
                    )
                }
                // The end-aligned column shows totalOutstanding in the primary colour whatever its
                // sign, so it never follows the profit/loss palette.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "الصافي المتوقع الكلي:",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = ArabicFormatters.formatEgp(totalOutstanding),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // The breakdown panel uses surfaceVariant at 40% alpha, so it reads as a lighter inset
        // within the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each row shows the caller's value exactly as given. The net row below takes
            // netProfit directly instead of deriving it from these three rows.
            PnLRow(label = "(+) إجمالي المبيعات بالتقسيط:", value = ArabicFormatters.formatEgp(installmentSales), color = MaterialTheme.colorScheme.onSurface)
            PnLRow(label = "(+) مجمل أرباح التقسيط المحصلة:", value = ArabicFormatters.formatEgp(installmentProfit), color = c.paidContent)
            PnLRow(label = "(-) إجمالي مصروفات المعرض والمحل:", value = ArabicFormatters.formatEgp(totalExpenses), color = c.overdueContent)
            
            val outlineVar = MaterialTheme.colorScheme.outlineVariant
            // The divider separates the input rows from the bold result row that follows.
            Divider(color = outlineVar)
            
            PnLRow(
                label = "(=) صافي الربح الحقيقي المحقق:",
                value = ArabicFormatters.formatEgp(netProfit),
                color = if (netProfit >= 0) c.paidContent else c.overdueContent,
                bold = true
            )
        }
        Spacer(Modifier.height(14.dp))
        // The full-width button passes only the view model to openPnlReport. Its content lambda
        // hands the button's RowScope to pnlBadge as this, so the badge lays out inside the
        // button's row.
        Button(
            onClick = { openPnlReport(model) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) { pnlBadge(badgeState, this) }
    }
}
