/*
 * Renders the filter chip for one installment contract in a lazy list. The chip whose contract
 * matches activeContractItem is shown selected, with bold text. Tapping any chip asks the view
 * model to show that contract's schedule.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.data.model.InstallmentContractWithCustomer
import com.example.ui.components.ArabicFormatters
import com.example.ui.viewmodel.QestliViewModel

class ContractChipContent(val items: List<InstallmentContractWithCustomer>, val activeContractItem: InstallmentContractWithCustomer, val viewModel: QestliViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        // Only contract ids are compared, so a different object with the same id still counts as
        // selected.
        val selected = item.contract.id == activeContractItem.contract.id
        // With no customer attached, the label falls back to text built from the contract id.
        val customerName = item.customer?.fullName ?: "عقد #${item.contract.id}"
        // The label adds the total amount in parentheses, formatted by ArabicFormatters.formatEgp.
        // The tag contract_chip_<id> lets UI tests find each chip, and selected chips use the
        // primaryContainer colors.
        FilterChip(
            selected = selected,
            onClick = { viewModel.selectInstallmentContractForSchedule(item.contract.id) },
            label = {
                Text(
                    text = "$customerName (${ArabicFormatters.formatEgp(item.contract.totalAmount)})",
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            },
            modifier = Modifier.testTag("contract_chip_${item.contract.id}"),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        )
    }
}
