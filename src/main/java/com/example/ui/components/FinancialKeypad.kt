/*
 * The payment dialog's on-screen keypad. The amount is kept as plain text (Western digits, at
 * most two decimals, no grouping) so the dialog can parse it with toDoubleOrNull. A key that would
 * take the amount above maxAmount is ignored when maxAmount is positive, and one button fills in
 * maxAmount itself.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * 300.0 gives "300" and 300.456 gives "300.46".
 */
fun amountToText(amount: Double): String {
    val format = DecimalFormat("0.##", DecimalFormatSymbols(Locale.ENGLISH))
    format.roundingMode = RoundingMode.HALF_UP
    return format.format(amount)
}

@Composable
fun FinancialKeypad(
    amount: String,
    onAmountChange: (String) -> Unit,
    maxAmount: Double
) {
    fun press(key: String) {
        val next = when (key) {
            "⌫" -> amount.dropLast(1)
            "." -> if (amount.contains('.')) return else if (amount.isEmpty()) "0." else "$amount."
            else -> if (amount == "0") key else amount + key
        }
        if (next.substringAfter('.', "").length > 2) return
        if (maxAmount > 0 && (next.toDoubleOrNull() ?: 0.0) > maxAmount) return
        onAmountChange(next)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = amount.ifEmpty { "0" },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.primary
        )
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf(".", "0", "⌫")
        ).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                row.forEach { key ->
                    OutlinedButton(
                        onClick = { press(key) },
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text(key, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onClick = { onAmountChange("") }) { Text("مسح") }
            if (maxAmount > 0) {
                TextButton(onClick = { onAmountChange(amountToText(maxAmount)) }) {
                    Text("كامل المبلغ (${ArabicFormatters.formatEgp(maxAmount)})")
                }
            }
        }
    }
}
