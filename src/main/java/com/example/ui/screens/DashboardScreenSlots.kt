/*
 * Holds reusable composable pieces for the dashboard: two call-icon lambdas and two short labels
 * for payment buttons. Each one is stored once in this object and handed to a slot, so
 * recomposition does not create new lambda instances.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object DashboardScreenSlots {
  internal val dueTodayCallIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Call,
      contentDescription = "اتصال",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.primary
    )
  }

  /**
   * The label uses onPrimary, the scheme's content color for primary surfaces. The other payment
   * label is fixed white instead.
   */
  internal val dueTodayPayLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "دفع",
      color = MaterialTheme.colorScheme.onPrimary,
      style = MaterialTheme.typography.labelSmall
    )
  }

  /**
   * This has the same icon, size and tint as the first call lambda, but it is a separate instance,
   * so editing one leaves the other unchanged.
   */
  internal val overdueCallIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Call,
      contentDescription = "اتصال",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.primary
    )
  }

  /**
   * Color.White is fixed, so this label does not change with the color scheme.
   */
  internal val overduePayLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "سداد",
      color = Color.White,
      style = MaterialTheme.typography.labelSmall
    )
  }
}
