/*
 * Renders the card for the list item at a given index and wires its actions. Selecting the card
 * hands the customer to the view model. Paying opens the payment dialog for that item's contract
 * and installment. Calling launches the dialer with the customer's phone. The WhatsApp action
 * fills the shop template and opens WhatsApp with it. Settings are read from State only when
 * WhatsApp is tapped, so the current template and shop name are used.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.viewmodel.QestliViewModel
import com.example.ui.viewmodel.TodayCollectionItem

@Composable
fun LazyItemScope.CollectionTodayItemContent(
    index: Int,
    items: List<TodayCollectionItem>,
    viewModel: QestliViewModel,
    context: Context,
    settings: State<ShopSettings>
): Unit = index.let { idx ->
    val item = items[idx]
    // Each replace does nothing when its placeholder is absent, and replaces every copy of a
    // placeholder that appears more than once.
    TodayCollectionCard(
        item = item,
        onSelect = { viewModel.selectCustomer(item.customer) },
        onPay = { viewModel.openPaymentDialog(contract = item.contract, installment = item.installment) },
        onCall = {
            com.example.ui.components.ArabicFormatters.launchDialer(
                context,
                item.customer.phone
            )
        },
        onWhatsApp = {
            // Fill the shop's WhatsApp template placeholders for this installment
            val currentSettings = settings.value
            val message = currentSettings.whatsappTemplate
                .replace("{الاسم}", item.customer.fullName)
                .replace("{المنتج}", item.contract.productName)
                .replace("{المبلغ}", ArabicFormatters.formatEgp(item.installment.remainingAmount))
                .replace("{الموعد}", ArabicFormatters.formatDate(item.installment.dueDate))
                .replace("{المتبقي}", ArabicFormatters.formatEgp(item.contract.remainingAmount))
                .replace("{المحل}", currentSettings.shopName)
            ArabicFormatters.launchWhatsApp(context, item.customer.phone, message)
        }
    )
}
