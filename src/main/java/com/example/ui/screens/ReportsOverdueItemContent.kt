/*
 * Draws one installment row of a lazy list as a rounded card. The installment is taken from the
 * list by index. Its customer and contract are found by id in the current state lists, and each is
 * null when absent. The days overdue are worked out from the given start-of-today time, and
 * everything is then handed to the content composable.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment

import kotlin.ranges.coerceAtLeast

class ReportsOverdueItemContent(private val items: List<Installment>, private val startOfToday: Long, private val allCustomers: State<List<Customer>>, private val allContracts: State<List<Contract>>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val inst = items[index]
        val cust = allCustomers.value.find { it.id == inst.customerId }
        val cont = allContracts.value.find { it.id == inst.contractId }

        // Whole days past the due date, never less than one
        val daysOverdue = ((startOfToday - inst.dueDate) / (24L * 60 * 60 * 1000)).toInt().coerceAtLeast(1)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            ReportsOverdueRow(inst = inst, cust = cust, cont = cont, daysOverdue = daysOverdue)
        }
    }
}
