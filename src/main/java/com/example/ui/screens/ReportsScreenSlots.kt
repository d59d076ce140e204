/*
 * Holds fixed composable lambdas for the Reports screen's tab labels and export-button contents.
 * Because they are stored as object properties, each lambda is built once and reused rather than
 * rebuilt on every recomposition. The button contents take a RowScope receiver, so they can lay
 * out an icon, a spacer and a label in a row. PDF icons are tinted with the theme's overdueContent
 * color, while Share icons keep Icon's default tint.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.QestliTheme

// Button and tab contents shared by the reports screen.
internal object ReportsScreenSlots {
  /**
   * Largest export variant, labelled "Export PDF": an 18dp icon with a 6dp gap before bold 12sp
   * text.
   */
  internal val exportPdfButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null,
        Modifier.size(18.dp),
        QestliTheme.colors.overdueContent)
    Spacer(Modifier.width(6.dp))
    Text(
      text = "تصدير PDF",
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Tab labels with no styling, so the tab's own text style applies: collections here, then
   * arrears, then profit and loss.
   */
  internal val collectionTabText: @Composable () -> Unit = {
    Text(text = "التحصيلات")
  }

  internal val overdueTabText: @Composable () -> Unit = {
    Text(text = "المتأخرات")
  }

  internal val profitsTabText: @Composable () -> Unit = {
    Text(text = "الأرباح والخسائر (P&L)")
  }

  /**
   * Medium size: 16dp icon, 4dp gap, 12sp text; it is meant to sit beside the CSV share variant
   * below.
   */
  internal val collectionPdfButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null,
        Modifier.size(16.dp),
        QestliTheme.colors.overdueContent)
    Spacer(Modifier.width(4.dp))
    Text(
      text = "PDF",
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val collectionCsvButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(
      text = "CSV",
      fontSize = 12.sp,
    )
  }

  /**
   * Same layout as the one above, paired here with the "text" share variant instead of CSV.
   */
  internal val overduePdfButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null,
        Modifier.size(16.dp),
        QestliTheme.colors.overdueContent)
    Spacer(Modifier.width(4.dp))
    Text(
      text = "PDF",
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val overdueShareTextButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(
      text = "نص",
      fontSize = 12.sp,
    )
  }

  /**
   * Most compact pair: icons shrink to 14dp and text to 11sp, with the same 4dp gap.
   */
  internal val pnlPdfButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null,
        Modifier.size(14.dp),
        QestliTheme.colors.overdueContent)
    Spacer(Modifier.width(4.dp))
    Text(
      text = "PDF",
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val pnlShareTextButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text(
      text = "نص",
      fontSize = 11.sp,
    )
  }
}
