/*
 * Shows a dialog where a payment is recorded against a contract, or against one of its
 * installments when an installment is given. The amount is held as text in remembered state,
 * parsed on every recomposition, and shared by the keypad and the plain text field. The method,
 * reference and note are local state too. Confirming passes all four values to the caller's
 * callback only when the parsed amount is above zero. The dialog never closes itself, so the
 * caller decides when it leaves the screen.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Contract
import com.example.data.model.Installment
import com.example.ui.components.ArabicFormatters
import com.example.ui.components.FinancialKeypad
import com.example.ui.components.amountToText
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.emeraldPrimary
import com.example.ui.theme.goldAccent
import com.example.ui.theme.statusOverdue

/**
 * Composable that renders the payment dialog. A null installment means a free payment against the
 * whole contract balance. Otherwise the installment's own balance drives the default amount, the
 * keypad cap and the surplus note.
 */
@Composable
fun PaymentDialog(
    contract: Contract,
    installment: Installment?,
    onDismiss: () -> Unit,
    onConfirm: (Double, String, String, String) -> Unit
) {
    // Prefers the installment's balance and falls back to the contract's balance when no
    // installment is given. For example, an installment with 300 remaining on a contract with 2000
    // remaining gives 300.
    val defaultAmount = installment?.remainingAmount ?: contract.remainingAmount
    // Raw amount input kept as text; parsed on each recomposition
    var amountText by remember { 
        // A zero or negative balance starts the field empty rather than prefilled, so the user
        // must type an amount before confirming.
        mutableStateOf(if (defaultAmount > 0.0) amountToText(defaultAmount) else "")
    }
    // Holds the key of the chosen method, not its label. Equality with "CASH" later decides
    // whether the reference field appears.
    var paymentMethod by remember { mutableStateOf("CASH") }
    // Kept even while its field is hidden, and passed to onConfirm as it stands.
    var reference by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    
    // Keypad shown by default; toggled from the title bar
    var showKeypad by remember { mutableStateOf(true) }
    // Null hides the error row. Once set, it stays until the amount is edited again.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val amountParsed = amountText.toDoubleOrNull() ?: 0.0

    // AlertDialog provides the slots filled below. onDismissRequest and the cancel button both
    // call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (amountParsed <= 0) {
                        // Validation happens only on press. A zero, negative or unparseable amount
                        // sets the error and leaves the dialog open without calling onConfirm.
                        errorMessage = "يرجى إدخال مبلغ صحيح أكبر من الصفر"
                    } else {
                        // The argument order is amount, method key, reference, note.
                        onConfirm(amountParsed, paymentMethod, reference, note)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                shape = RoundedCornerShape(10.dp)
            ) {
                // The button label repeats the parsed amount, so the user sees exactly what will
                // be sent. Anything not above zero is shown as "0".
                Text("تأكيد وإصدار الإيصال (${if (amountParsed > 0) ArabicFormatters.formatEgp(amountParsed) else "0"})", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancelling discards all local state, because it lives only in remember blocks in
                // this composable.
                Text("إلغاء")
            }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A 36dp circular badge with the brand colour at 10% alpha behind the payment
                    // icon.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(emeraldPrimary.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Payment, contentDescription = null, modifier = Modifier.size(20.dp), tint = emeraldPrimary)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The title names the installment number when one is given, and otherwise uses
                    // a general payment heading.
                    Text(
                        text = if (installment != null) "سداد القسط #${installment.installmentNumber}" else "تسجيل دفعة سداد",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                
                // Switching modes keeps the typed amount, because both inputs read and write the
                // same amountText.
                IconButton(onClick = { showKeypad = !showKeypad }) {
                    // The icon shows the input mode the button will switch to: a keyboard while
                    // the keypad is open, a calculator while the text field is shown.
                    Icon(
                        imageVector = if (showKeypad) Icons.Default.Keyboard else Icons.Default.Calculate,
                        contentDescription = "تبديل وضع اللوحة",
                        tint = emeraldPrimary
                    )
                }
            }
        },
        text = {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Error feedback
                if (errorMessage != null) {
                    // The item exists only when an error is set. The elvis fallback is needed
                    // because a delegated var cannot be smart-cast inside the lambda.
                    item {
                        Text(
                            errorMessage ?: "",
                            color = statusOverdue,
                            fontSize = 12.sp
                        )
                    }
                }

                // Contract details info
                item {
                    // A read-only summary of the contract, placed above the inputs so the balances
                    // stay visible while entering the amount.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(
                                "العقد: ${contract.productName} (${contract.contractNumber})",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // Always shows the contract-wide balance, even when paying a
                                // single installment.
                                Text(
                                    "إجمالي المتبقي: ${ArabicFormatters.formatEgp(contract.remainingAmount)}",
                                    color = emeraldPrimary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // The per-installment balance appears only for installment
                                // payments.
                                if (installment != null) {
                                    Text(
                                        "المطلوب للقسط: ${ArabicFormatters.formatEgp(installment.remainingAmount)}",
                                        color = goldAccent,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }

                // Amount Input - Calculator or normal text field
                item {
                    // Only one input is composed at a time, chosen by showKeypad.
                    if (showKeypad) {
                        // maxAmount is the same expression as defaultAmount, so the cap matches
                        // the prefilled value.
                        FinancialKeypad(
                            amount = amountText,
                            onAmountChange = { amountText = it; errorMessage = null },
                            maxAmount = installment?.remainingAmount ?: contract.remainingAmount
                        )
                    } else {
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = { amountText = it; errorMessage = null },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("المبلغ المدفوع") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                }

                // Surplus warning when the amount exceeds the installment
                if (amountParsed > 0 && installment != null && amountParsed > installment.remainingAmount) {
                    // Shown only when paying an installment and the amount exceeds its balance.
                    // For example, a remaining balance of 500 and a typed 750 shows a surplus of
                    // 250.
                    item {
                        Card(
                            colors = CardDefaults.cardColors(containerColor = QestliTheme.colors.partialContainer),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // The surplus is computed here only for display. Nothing in this
                            // dialog splits the amount, and onConfirm still receives the full
                            // figure.
                            Text(
                                "ملاحظة التوزيع الذكي: المبلغ يزيد عن القسط الحالي بمقدار (${ArabicFormatters.formatEgp(amountParsed - installment.remainingAmount)}) وسيتم ترحيله تلقائياً لتسديد الأقساط التالية.",
                                modifier = Modifier.padding(8.dp),
                                color = QestliTheme.colors.partialContent,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                // Payment Method Selection
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        Text("طريقة الدفع:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        // Each pair maps a method key, stored in paymentMethod and sent to
                        // onConfirm, to its displayed label.
                        val methods = listOf(
                            "CASH" to "نقداً (كاش)",
                            "INSTAPAY" to "إنستاباي (InstaPay)",
                            "VODAFONE_CASH" to "فودافون كاش",
                            "BANK_TRANSFER" to "تحويل بنكي"
                        )
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The pair is destructured into key and label. A chip counts as
                            // selected when its key equals the current method, so exactly one chip
                            // is highlighted.
                            items(methods) { (key, label) ->
                                FilterChip(
                                    selected = paymentMethod == key,
                                    onClick = { paymentMethod = key },
                                    label = { Text(label, fontSize = 10.sp) }
                                )
                            }
                        }
                    }
                }

                // Reference Number (visible for non-cash methods)
                if (paymentMethod != "CASH") {
                    // The reference field appears for any method other than "CASH". Switching back
                    // to cash hides it but keeps its text, which still reaches onConfirm.
                    item {
                        OutlinedTextField(
                            value = reference,
                            onValueChange = { reference = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("رقم مرجع التحويل / رقم المحفظة") },
                            singleLine = true
                        )
                    }
                }

                // Notes Input
                item {
                    // The note field allows line breaks but is limited to two visible lines. Its
                    // text is passed to onConfirm unchanged.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ملاحظات إيصال القبض") },
                        singleLine = false,
                        maxLines = 2
                    )
                }
            }
        }
    )
}
