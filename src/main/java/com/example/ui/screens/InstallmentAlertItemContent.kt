/*
 * Renders one installment alert row of a lazy list, chosen by index, and wires the card's buttons
 * to WhatsApp, dialer and view-model actions. The WhatsApp text is chosen by the alert's severity.
 * The mark-paid action always calls onDismiss first and then routes by the alert's source type.
 * The settle action is supplied only for monthly-schedule alerts and is null otherwise.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.viewmodel.InstallmentAlertItem
import com.example.ui.viewmodel.InstallmentAlertSeverity
import com.example.ui.viewmodel.InstallmentAlertSource
import com.example.ui.viewmodel.QestliViewModel

internal class InstallmentAlertItemContent(
    private val items: List<InstallmentAlertItem>,
    private val settings: ShopSettings,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val viewModel: QestliViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        AlertItemCard(
            item = item,
            onWhatsAppClick = {
                val message = when (item.severity) {
                    // The when covers all three severities, so every alert gets exactly one
                    // message; the overdue and upcoming texts include the due date, while the
                    // due-today text does not.
                    InstallmentAlertSeverity.OVERDUE -> "السلام عليكم ${item.customerName}، نذكركم بوجود قسط متأخر بقيمة ${ArabicFormatters.formatEgp(item.amount)} (تاريخ الاستحقاق: ${ArabicFormatters.formatDate(item.dueDate)}) لدى ${settings.shopName}. نرجو التكرم بالسداد."
                    InstallmentAlertSeverity.DUE_TODAY -> "السلام عليكم ${item.customerName}، نذكركم بأن موعد قسطكم اليوم بقيمة ${ArabicFormatters.formatEgp(item.amount)} لدى ${settings.shopName}."
                    InstallmentAlertSeverity.UPCOMING_SOON -> "السلام عليكم ${item.customerName}، تذكير لطيف باقتراب موعد سداد القسط (${ArabicFormatters.formatDate(item.dueDate)}) بقيمة ${ArabicFormatters.formatEgp(item.amount)} لدى ${settings.shopName}."
                }
                ArabicFormatters.launchWhatsApp(context, item.customerPhone, message)
            },
            onCallClick = {
                ArabicFormatters.launchDialer(context, item.customerPhone)
            },
            onMarkPaidClick = {
                onDismiss()
                when (val source = item.source) {
                    is InstallmentAlertSource.LegacyContractInstallment -> {
                        viewModel.openPaymentDialog(source.contract, source.installment)
                    }
                    is InstallmentAlertSource.MonthlyScheduleInstallment -> {
                        // Monthly-schedule alerts open the contract's installment list by contract
                        // id, not a dialog for one installment.
                        viewModel.openContractInstallments(source.contract.id)
                    }
                }
            },
            onSettleClick = if (item.source is InstallmentAlertSource.MonthlyScheduleInstallment) {
                {
                    // The type check above smart-casts the source; the toggle is called with true.
                    val monthInst = item.source.installment
                    viewModel.toggleMonthlyInstallmentStatus(monthInst, true)
                }
            } else null,
        )
    }
}
