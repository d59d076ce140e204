/*
 * Holds fixed composable pieces for the contract installments screen: a back-arrow icon, a PDF
 * export icon, and two icon-plus-label rows. None of them captures any state, so each lambda is
 * created once in this object and passed to whatever slot takes it, rather than being rebuilt on
 * every recomposition. The RowScope lambdas need a RowScope receiver, such as a button's content
 * slot, so their icon, spacer and text sit side by side.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.QestliTheme

object ContractInstallmentsScreenSlots {
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "رجوع"
    )
  }

  /**
   * The tint is read from MaterialTheme when the lambda is composed, so it follows whatever color
   * scheme wraps the call site.
   */
  internal val exportPdfIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.PictureAsPdf,
      contentDescription = "تصدير جدول الأقساط PDF",
      tint = MaterialTheme.colorScheme.primary
    )
  }

  /**
   * The icon has a null contentDescription because the Text beside it already labels the row. The
   * 6.dp spacer keeps the icon and text apart.
   */
  internal val registerContractLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      text = "تسجيل عقد تقسيط",
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * A smaller variant with an 18.dp icon and 13.sp text. Its icon is tinted with QestliTheme's
   * overdueContent color, not the primary color.
   */
  internal val exportScheduleButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.PictureAsPdf,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = QestliTheme.colors.overdueContent
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "تصدير جدول الأقساط PDF (طباعة / مشاركة)",
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
