/*
 * Lays out the reports header card: a title and shop name on the left, a PDF export button on the
 * right, and a row of three filter chips that switch the active report tab. The composable owns no
 * state; everything arrives as Compose State holders or plain Double totals from the caller. The
 * export button hands all of them to exportReportPdf, and each chip writes the selected tab into
 * reportTabState through its select helper. Recomposition follows from reads of those holders.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.StatusOverdue
import kotlinx.coroutines.CoroutineScope

// Content of the reports header card: title, shop name, PDF export button and the report tab chips.
@Composable
private fun ColumnScope.ReportsHeader(
    scope: CoroutineScope,
    context: Context,
    isExportingState: State<Boolean>,
    loadingState: androidx.compose.runtime.State<Boolean>,
    errorState: androidx.compose.runtime.State<String?>,
    reportState: androidx.compose.runtime.State<ReportSummary>,
    customersMap: androidx.compose.runtime.State<Map<String, Customer>>,
    invoices: androidx.compose.runtime.State<List<Invoice>>,
    costTotal: Double,
    taxTotal: Double,
    discountTotal: Double,
    profitTotal: Double,
    netProfit: Double,
    marginPct: Double,
    productsState: State<List<ProductWithImage>>,
    reportTabState: MutableState<ReportTab>,
    reportFromDateState: MutableState<String>,
    reportToDateState: MutableState<String>,
    collectionSearchState: MutableState<String>,
    collectionSortState: MutableState<String>
) {
    // The 16dp padding sets the inset for both the header row and the chip row below it.
    Column(modifier = Modifier.padding(16.dp)) {
            // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title block take all width the button leaves free, so long
            // titles or shop names wrap instead of pushing the button off screen.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("التقارير المالية والأرباح والخسائر", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // The shop name is read through currentReport, so this line recomposes when
                // reportState changes.
                Text(currentReport(reportState).shopName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // The click lambda is rebuilt only when one of the remember keys changes. The totals
            // are plain Doubles, so keying on them makes a new lambda capture each new figure.
            // Tab, date, search and sort are passed as MutableState objects rather than read
            // values.
            FilledTonalButton(
                onClick = remember(scope, context, isExportingState, loadingState, errorState, reportState, customersMap, invoices, costTotal, taxTotal, discountTotal, profitTotal, netProfit, marginPct, productsState) {
                    {
                        // The argument order must match the exportReportPdf parameter list
                        // exactly. Several neighbouring parameters share a type, such as the
                        // Double totals and the MutableState<String> holders, so a swap would
                        // still compile.
                        exportReportPdf(
                            reportTabState, scope, reportFromDateState, reportToDateState,
                            collectionSearchState, collectionSortState,
                            context, costTotal, taxTotal, discountTotal, profitTotal, netProfit, marginPct,
                            isExportingState, loadingState, errorState, reportState, customersMap, invoices,
                            productsState
                        )
                    }
                },
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                modifier = Modifier.testTag("reports_header_pdf_button")
            ) {
                // contentDescription is null because the "PDF" label beside the icon already names
                // the button.
                Icon(
                    Icons.Default.PictureAsPdf,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                // The 4dp gap keeps the icon and label visually grouped inside the compact 12dp by
                // 6dp content padding.
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    "PDF",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The 14dp spacer separates the title row from the tab chips.
        Spacer(modifier = Modifier.height(14.dp))

        // spacedBy(8dp) puts a fixed gap between the chips, and Top alignment keeps them level if
        // one label wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip is selected when selectedTab returns its own ReportTab value, so only one
            // chip shows as selected at a time. The keyless remember keeps one click lambda for
            // the composable's lifetime, bound to the reportTabState passed in on first
            // composition.
            FilterChip(
                selected = selectedTab(reportTabState) == ReportTab.COLLECTION,
                onClick = remember { { selectCollectionTab(reportTabState) } },
                label = { Text("التحصيل") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = EmeraldPrimary,
                    selectedLabelColor = Color.White
                )
            )
            // The overdue chip uses StatusOverdue as its selected colour, matching the colour used
            // for overdue status.
            FilterChip(
                selected = selectedTab(reportTabState) == ReportTab.OVERDUE,
                onClick = remember { { selectOverdueTab(reportTabState) } },
                label = { Text("متأخرات") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = StatusOverdue,
                    selectedLabelColor = Color.White
                )
            )
            // The selected colour follows the sign of netProfit. For example, netProfit 0.0 gives
            // EmeraldPrimary because the test is >= 0, while -12.5 gives StatusOverdue, so the
            // chip signals a loss.
            FilterChip(
                selected = selectedTab(reportTabState) == ReportTab.PROFITS,
                onClick = remember { { selectProfitsTab(reportTabState) } },
                label = { Text("الأرباح والخسائر") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = if (netProfit >= 0) EmeraldPrimary else StatusOverdue,
                    selectedLabelColor = Color.White
                )
            )
        }

    }
}
