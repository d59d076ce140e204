/*
 * Renders two small pill-shaped badges, each mapping a domain value to a container color, content
 * color, icon and label taken from the theme's extended colors. The installment badge matches a
 * raw status string by exact, case-sensitive comparison, while the customer badge switches on the
 * CustomerRating enum. Both build the same shape: a clipped, colored Box holding a Row of a 14dp
 * tinted icon, a spacer and bold text. The caller's modifier is applied before clipping, so its
 * padding or size sits outside the colored background.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.CustomerRating
import com.example.ui.theme.QestliTheme

/**
 * Installment status badge with color-coded containers.
 * Unknown statuses are shown as upcoming installments.
 */
@Composable
fun InstallmentStatusBadge(
    status: String,
    daysOverdue: Int = 0,
    modifier: Modifier = Modifier,
    paidPreviously: Boolean = false
) {
    val extColors = QestliTheme.colors

    // The branches are tested top to bottom, so the paidPreviously branch must stay above the
    // plain PAID branch, or it is never reached. paidPreviously changes nothing for other
    // statuses: PARTIAL with paidPreviously true still shows the partial badge.
    val (container, content, label, icon) = when {
        paidPreviously && status == "PAID" ->
            Quadruple(
                extColors.paidContainer, extColors.paidContent,
                "مسدد سابقًا", Icons.Default.CheckCircle
            )
        status == "PAID" ->
            Quadruple(
                extColors.paidContainer, extColors.paidContent,
                "مدفوع بالكامل", Icons.Default.CheckCircle
            )
        status == "PARTIAL" ->
            Quadruple(
                extColors.partialContainer, extColors.partialContent,
                "مسدد جزئياً", Icons.Default.Schedule
            )
        status == "DUE_TODAY" ->
            Quadruple(
                extColors.dueTodayContainer, extColors.dueTodayContent,
                "مستحق اليوم", Icons.Default.Warning
            )
        // The day count appears only when daysOverdue is positive. With 0 (the default) or a
        // negative value, the badge shows the bare overdue label instead.
        status == "OVERDUE" ->
            Quadruple(
                extColors.overdueContainer, extColors.overdueContent,
                if (daysOverdue > 0) "متأخر ($daysOverdue يوم)" else "متأخر",
                Icons.Default.Error
            )
        else ->
            Quadruple(
                extColors.upcomingContainer, extColors.upcomingContent,
                "قسط قادم", Icons.Default.Schedule
            )
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(container)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Because contentDescription is null, accessibility services treat the icon as
            // decorative and announce only the label text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = content
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = label,
                color = content,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Customer rating badge — 3 states.
 */
@Composable
fun CustomerRatingBadge(
    rating: CustomerRating,
    modifier: Modifier = Modifier
) {
    val extColors = QestliTheme.colors

    // This when has no else branch, so it compiles only while it covers every CustomerRating
    // value, and a new rating forces a mapping here. The ratings reuse the installment palette:
    // paid colors, due-today colors and overdue colors.
    val (container, content, icon) = when (rating) {
        CustomerRating.COMMITTED ->
            Triple(extColors.paidContainer, extColors.paidContent, Icons.Default.Star)
        CustomerRating.OCCASIONALLY_LATE ->
            Triple(extColors.dueTodayContainer, extColors.dueTodayContent, Icons.Default.Warning)
        CustomerRating.DEFAULTED ->
            Triple(extColors.overdueContainer, extColors.overdueContent, Icons.Default.Error)
    }

    // The corners, padding and gap are slightly larger than in the installment badge (12dp, 10dp
    // and 6dp versus 8dp, 8dp and 4dp), and the text is 12sp instead of 11sp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(container)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = content
            )
            Spacer(Modifier.width(6.dp))
            // The label comes from the enum's own arabicLabel, rather than from local literals as
            // in the installment badge.
            Text(
                text = rating.arabicLabel,
                color = content,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
