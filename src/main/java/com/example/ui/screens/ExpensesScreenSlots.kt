/*
 * Holds fixed pieces of expenses-screen UI as composable lambdas stored in object properties, so
 * each lambda instance is created once and reused instead of being rebuilt on every call. Callers
 * pass them into content, icon, label or placeholder slots. None keep state; the only dynamic
 * input is theme colour, read when they compose.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.QestliTheme

// Static composable content shared by the expenses screen.
internal object ExpensesScreenSlots {
    /**
     * Needs a RowScope receiver, so it can only be invoked from a Row-like content slot; icon, 4dp
     * gap and 12sp text line up horizontally.
     */
    internal val exportCsvButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("تصدير CSV", fontSize = 12.sp)
    }

    /**
     * Unlike the CSV lambda, this fixes its text colour to white rather than taking the
     * surrounding content colour, so the icon and text may differ in colour.
     */
    internal val pnlPdfButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Assessment, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("الأرباح والخسائر (P&L)", color = Color.White, fontSize = 12.sp)
    }

    /**
     * A plain lambda has no RowScope, so it builds its own Row to lay out the icon and text,
     * adding 16dp horizontal padding.
     */
    internal val addExpenseFabContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Add, contentDescription = "مصروف جديد")
            Spacer(Modifier.width(6.dp))
            Text("مصروف جديد", fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Tint comes from the Material colour scheme at composition time, so it follows theme changes.
     */
    internal val editExpenseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = "تعديل",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Same 18dp size as the edit icon, but tinted from the custom QestliTheme palette instead of
     * Material colours.
     */
    internal val deleteExpenseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "حذف",
            modifier = Modifier.size(18.dp),
            tint = QestliTheme.colors.overdueContent
        )
    }

    internal val saveExpenseLabel: @Composable RowScope.() -> Unit = {
        Text("حفظ المصروف", fontWeight = FontWeight.Bold)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * The asterisk is part of the label text itself.
     */
    internal val titleFieldLabel: @Composable () -> Unit = {
        Text("بيان المصروف *")
    }

    internal val titleFieldPlaceholder: @Composable () -> Unit = {
        Text("مثال: إيجار المحل، فاتورة كهرباء، راتب موظف...")
    }

    internal val referenceFieldLabel: @Composable () -> Unit = {
        Text("رقم الإيصال أو المرجع (إن وجد)")
    }

    internal val notesFieldLabel: @Composable () -> Unit = {
        Text("ملاحظات إضافية")
    }
}
