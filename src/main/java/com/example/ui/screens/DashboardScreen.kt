/*
 * The home screen: the dashboard figures from the view model's dashboardStats, then today's
 * collection split into installments due today and overdue ones, each row with a call button and
 * a pay button that opens the payment dialog. Tapping a row opens that customer.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.ArabicFormatters
import com.example.ui.components.InstallmentStatusBadge
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.statusOverdue
import com.example.ui.viewmodel.QestliViewModel
import com.example.ui.viewmodel.TodayCollectionItem

/**
 * Reads both view-model flows as Compose state, so any change to the figures or to today's items
 * recomposes the screen. Everything, from the stat cards to the installment rows, is laid out as
 * items of one LazyColumn, with the fixed header items placed before the two row sections.
 */
@Composable
fun DashboardScreen(viewModel: QestliViewModel) {
    // collectAsState() without an initial value is the StateFlow overload, so the cards render at
    // once from the flow's current value.
    val stats by viewModel.dashboardStats.collectAsState()
    val todayItems by viewModel.todayCollectionItems.collectAsState()
    // Captured here because launching the dialer from a row's callback needs a Context, and the
    // callbacks run outside composition.
    val context = LocalContext.current

    // The two filters split the same list by isOverdue, so each item lands in exactly one section
    // and keeps the view model's order. For example, five items with two overdue give three
    // due-today rows and two overdue rows.
    val dueToday = todayItems.filter { !it.isOverdue }
    val overdue = todayItems.filter { it.isOverdue }

    // The test tags on the list and on each figure let UI tests locate them.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("dashboard_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The headline card uses the primary color, with onPrimary text so the text stays readable
        // on it.
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("إجمالي المتبقي لدى العملاء", color = MaterialTheme.colorScheme.onPrimary)
                    Text(
                        ArabicFormatters.formatEgp(stats.totalRemainingOutstanding),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.testTag("dashboard_total_remaining")
                    )
                }
            }
        }
        // Both cards in a row get weight(1f), so they split the row's width evenly.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DashboardStatCard("محصل اليوم", ArabicFormatters.formatEgp(stats.collectedToday), "dashboard_collected_today", Modifier.weight(1f))
                DashboardStatCard("محصل هذا الشهر", ArabicFormatters.formatEgp(stats.collectedThisMonth), "dashboard_collected_month", Modifier.weight(1f))
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DashboardStatCard("العملاء النشطين", stats.activeCustomersCount.toString(), "dashboard_active_customers", Modifier.weight(1f))
                DashboardStatCard("العقود النشطة", stats.activeContractsCount.toString(), "dashboard_active_contracts", Modifier.weight(1f))
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // These two counts are read from stats and are not counted from the dueToday and
                // overdue lists built above.
                DashboardStatCard("مستحق اليوم", stats.dueTodayCount.toString(), "dashboard_due_today", Modifier.weight(1f))
                DashboardStatCard("أقساط متأخرة", stats.overdueCount.toString(), "dashboard_overdue_count", Modifier.weight(1f))
            }
        }
        item {
            // This card stands alone, so it is given the full width instead of a weight.
            DashboardStatCard("إجمالي المتأخرات", ArabicFormatters.formatEgp(stats.totalOverdueAmount), "dashboard_overdue_amount", Modifier.fillMaxWidth())
        }

        item {
            Text("مستحقات اليوم", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        // Only the due-today section has an empty-state message. The overdue section, header
        // included, is left out entirely when nothing is overdue.
        if (dueToday.isEmpty()) {
            item {
                Text("لا توجد أقساط مستحقة اليوم", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The keys carry a section prefix, so the same installment id in both lists still gives
        // distinct keys. Repeating a key within one list makes LazyColumn throw.
        items(dueToday, key = { "today_${it.installment.id}" }) { item ->
            DashboardDueRow(
                item = item,
                onSelect = { viewModel.selectCustomer(item.customer) },
                onCall = { ArabicFormatters.launchDialer(context, item.customer.phone) },
                callIcon = DashboardScreenSlots.dueTodayCallIcon,
                onPay = { viewModel.openPaymentDialog(item.contract, item.installment) },
                payColor = MaterialTheme.colorScheme.primary,
                payLabel = DashboardScreenSlots.dueTodayPayLabel
            )
        }

        // Same row composable as above. Only the call icon, pay color and pay label differ, and
        // the icon and label are taken from DashboardScreenSlots.
        if (overdue.isNotEmpty()) {
            item {
                Text("أقساط متأخرة", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = statusOverdue)
            }
            items(overdue, key = { "overdue_${it.installment.id}" }) { item ->
                DashboardDueRow(
                    item = item,
                    onSelect = { viewModel.selectCustomer(item.customer) },
                    onCall = { ArabicFormatters.launchDialer(context, item.customer.phone) },
                    callIcon = DashboardScreenSlots.overdueCallIcon,
                    onPay = { viewModel.openPaymentDialog(item.contract, item.installment) },
                    payColor = statusOverdue,
                    payLabel = DashboardScreenSlots.overduePayLabel
                )
            }
        }
    }
}

/**
 * The tag goes on the value Text, so tests read the figure itself and not the label. Weight or
 * width comes from the caller's modifier.
 */
@Composable
private fun DashboardStatCard(label: String, value: String, tag: String, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(value, fontWeight = FontWeight.Bold, modifier = Modifier.testTag(tag))
        }
    }
}

/**
 * Tapping the card selects the customer. The call icon and the pay button are their own clickables
 * and consume their taps, so pressing them does not also fire onSelect.
 */
@Composable
private fun DashboardDueRow(
    item: TodayCollectionItem,
    onSelect: () -> Unit,
    onCall: () -> Unit,
    callIcon: @Composable () -> Unit,
    onPay: () -> Unit,
    payColor: Color,
    payLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit
) {
    // The background follows the item's isOverdue flag, the same flag that sorted it into its
    // section, so overdue rows always get overdueContainer.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (item.isOverdue) QestliTheme.colors.overdueContainer else MaterialTheme.colorScheme.surface
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column whatever width the call icon and pay button leave
            // over.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.customer.fullName, fontWeight = FontWeight.Bold)
                Text(
                    "${item.contract.productName} • قسط ${item.installment.installmentNumber}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Shows remainingAmount, so a partly paid installment displays only what is still
                // owed.
                Text(ArabicFormatters.formatEgp(item.installment.remainingAmount), fontWeight = FontWeight.SemiBold)
                // The status string is chosen from isOverdue, while overdueDays is passed in both
                // cases and left to the badge to use.
                InstallmentStatusBadge(
                    status = if (item.isOverdue) "OVERDUE" else "DUE_TODAY",
                    daysOverdue = item.overdueDays
                )
            }
            IconButton(onClick = onCall, content = callIcon)
            // The label slot is typed as a RowScope extension because Button lays out its content
            // in a Row.
            Button(
                onClick = onPay,
                colors = ButtonDefaults.buttonColors(containerColor = payColor),
                shape = RoundedCornerShape(10.dp),
                content = payLabel
            )
        }
    }
}
