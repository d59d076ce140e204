/*
 * A banner above the main tabs that counts the installment alerts by severity. Its open button
 * and the banner itself open the alerts sheet; the close button dismisses it. Nothing is drawn
 * when it is not visible or there are no alerts.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.QestliTheme
import com.example.ui.viewmodel.InstallmentAlertItem
import com.example.ui.viewmodel.InstallmentAlertSeverity

@Composable
fun InAppInstallmentAlertBanner(
    alerts: List<InstallmentAlertItem>,
    visible: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit
) {
    if (!visible || alerts.isEmpty()) return

    val overdue = alerts.count { it.severity == InstallmentAlertSeverity.OVERDUE }
    val dueToday = alerts.count { it.severity == InstallmentAlertSeverity.DUE_TODAY }
    val upcoming = alerts.count { it.severity == InstallmentAlertSeverity.UPCOMING_SOON }
    val colors = QestliTheme.colors
    val container = if (overdue > 0) colors.overdueContainer else colors.dueTodayContainer
    val content = if (overdue > 0) colors.overdueContent else colors.dueTodayContent

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable(onClick = onOpen)
            .testTag("alerts_banner"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = container)
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.NotificationsActive, contentDescription = null, tint = content)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("تنبيهات الأقساط (${alerts.size})", fontWeight = FontWeight.Bold, color = content, fontSize = 13.sp)
                Text("متأخر: $overdue • اليوم: $dueToday • قريباً: $upcoming", color = content, fontSize = 12.sp)
            }
            TextButton(onClick = onOpen, modifier = Modifier.testTag("alerts_banner_open")) {
                Text("عرض", color = content)
            }
            IconButton(onClick = onDismiss, modifier = Modifier.testTag("alerts_banner_dismiss")) {
                Icon(Icons.Default.Close, contentDescription = "إخفاء", tint = content)
            }
        }
    }
}
