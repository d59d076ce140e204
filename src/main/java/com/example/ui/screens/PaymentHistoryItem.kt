/*
 * Renders one payment history row of a lazy list by handing the record at the given index to
 * PaymentHistoryCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.model.PaymentRecord

@Composable
internal fun LazyItemScope.PaymentHistoryItem(
    index: Int,
    items: List<PaymentRecord>
) {
    PaymentHistoryCard(items[index])
}
