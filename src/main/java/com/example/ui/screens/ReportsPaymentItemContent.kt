/*
 * Draws one payment row of a lazy list as a rounded card in the surface color. The record is taken
 * from the list by index. Its customer and contract are looked up by id in the current state
 * lists. All three are then passed to the content composable inside the card.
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
import com.example.data.model.PaymentRecord

class ReportsPaymentItemContent(private val items: List<PaymentRecord>, private val allCustomers: State<List<Customer>>, private val allContracts: State<List<Contract>>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val pay = items[index]
        // Reading the State values during composition makes the row recompose when either list
        // changes. Each find yields null when no id matches.
        val cust = allCustomers.value.find { it.id == pay.customerId }
        val cont = allContracts.value.find { it.id == pay.contractId }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            ReportsPaymentRow(pay = pay, cust = cust, cont = cont)
        }
    }
}
