/*
 * Renders the customer card at the given index, sending taps to the view model's selection, calls
 * to the dialer, and WhatsApp to a message built from the shop template.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.viewmodel.CustomerWithMeta
import com.example.ui.viewmodel.QestliViewModel

@Composable
internal fun LazyItemScope.CustomerItemContent(
    index: Int,
    items: List<CustomerWithMeta>,
    viewModel: QestliViewModel,
    context: Context,
    settings: State<ShopSettings>
) {
    // An index outside items throws here.
    val meta = items[index]
    CustomerCardItem(
        meta = meta,
        onClick = { viewModel.selectCustomer(meta.customer) },
        onCall = { ArabicFormatters.launchDialer(context, meta.customer.phone) },
        onWhatsApp = {
            // Fill the template placeholders: name, remaining amount, shop name
            val msg = settings.value.whatsappTemplate
                .replace("{الاسم}", meta.customer.fullName)
                .replace("{المتبقي}", ArabicFormatters.formatEgp(meta.summary.totalRemaining))
                .replace("{المحل}", settings.value.shopName)
            ArabicFormatters.launchWhatsApp(context, meta.customer.phone, msg)
        }
    )
}
