/*
 * Provides the building blocks of a profit-and-loss report: two stateless composables and a
 * plain-text builder. PnLRow lays out one labelled amount and ReportStatCard shows one headline
 * figure, each drawing its colours from MaterialTheme. buildPnLText turns totals the caller has
 * already computed, plus the raw expense list, into a shareable text summary. All money values go
 * through ArabicFormatters.formatEgp, and no state is shared between the functions.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Expense
import com.example.ui.components.ArabicFormatters

/**
 * Arrangement.SpaceBetween pushes the label to the start and the value to the end; bold raises the
 * label from 12 to 13 sp and the value from 12 to 14 sp, and the value is bold either way.
 */
@Composable
fun PnLRow(label: String, value: String, color: Color, bold: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = if (bold) 13.sp else 12.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        )
        Text(
            text = value,
            color = color,
            fontSize = if (bold) 14.sp else 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun ReportStatCard(
    title: String,
    value: String,
    subtitle: String,
    color: Color
) {
    // The container uses the theme surface colour, so only the value text carries the caller's
    // colour, set at 22 sp between the muted title and subtitle.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = value,
                color = color,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Does no arithmetic on the totals; net figures arrive precomputed and are only formatted, so they
 * must agree with the expense list the caller passes.
 */
fun buildPnLText(
    totalSalesVolume: Double,
    realizedGross: Double,
    expectedGross: Double,
    totalExpenses: Double,
    netRealized: Double,
    netExpected: Double,
    expenses: List<Expense>,
    shopName: String
): String {
    val sb = StringBuilder()
    sb.appendLine("════════════════════════════════")
    sb.appendLine("     قائمة الأرباح والخسائر (P&L)   ")
    // The shop name sits between fixed runs of spaces and is not measured, so a long name is
    // neither centred nor cut.
    sb.appendLine("          $shopName          ")
    sb.appendLine("════════════════════════════════")
    sb.appendLine("حجم المبيعات الإجمالي: ${ArabicFormatters.formatEgp(totalSalesVolume)}")
    sb.appendLine("مجمل الربح المحصل: ${ArabicFormatters.formatEgp(realizedGross)}")
    sb.appendLine("إجمالي المصروفات التشغيلية: ${ArabicFormatters.formatEgp(totalExpenses)}")
    sb.appendLine("────────────────────────────────")
    sb.appendLine("صافي الربح الفعلي: ${ArabicFormatters.formatEgp(netRealized)}")
    sb.appendLine("صافي الربح المتوقع الكلي: ${ArabicFormatters.formatEgp(netExpected)}")
    sb.appendLine("────────────────────────────────")
    sb.appendLine("تفصيل بنود المصروفات:")
    // One line per expense category: total amount and number of entries
    val groupedCats = expenses.groupBy { it.category }
    // groupBy keeps categories in the order they first appear in the list; an empty list prints
    // the heading with no bullet lines, and two entries of 100 and 50 in one category give a
    // single line of 150 with a count of 2.
    for ((cat, items) in groupedCats) {
        val catSum = items.sumOf { it.amount }
        sb.appendLine("• $cat: ${ArabicFormatters.formatEgp(catSum)} (${items.size} عملية)")
    }
    sb.appendLine("════════════════════════════════")
    sb.appendLine("تم الإصدار بواسطة تطبيق قسّطلي لإدارة التقسيط")
    // Every line, the last one too, ends with a newline because each is written with appendLine.
    return sb.toString()
}
