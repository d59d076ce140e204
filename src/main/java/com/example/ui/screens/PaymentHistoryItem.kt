/*
 * Renders one payment history row of a lazy list by handing the record at the given index to
 * PaymentHistoryCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.model.PaymentRecord

private class PaymentHistoryItem(
    private val items: List<PaymentRecord>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        PaymentHistoryCard(items[index])
    }
}
