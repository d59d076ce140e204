/*
 * Shows a recorded payment as a receipt: shop, receipt number, date, customer, amount in figures
 * and words, method, reference and notes. The receipt PDF can be shared or printed from here;
 * closing goes through the caller's onDismiss.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.widget.Toast
import com.example.data.local.PdfReportGenerator
import com.example.data.model.Customer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.theme.emeraldPrimary
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun ReceiptDialog(
    receipt: PaymentRecord,
    customer: Customer?,
    settings: ShopSettings,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Builds the receipt PDF, then hands it to share or print; a failed build is reported.
    fun withPdf(action: (File) -> Unit) {
        scope.launch {
            val file = PdfReportGenerator.generateReceiptPdf(context, receipt, customer, settings)
            if (file != null) action(file)
            else Toast.makeText(context, "تعذر إنشاء ملف PDF للإيصال", Toast.LENGTH_SHORT).show()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = emeraldPrimary) },
        title = { Text("إيصال استلام نقدية", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(settings.shopName, fontWeight = FontWeight.Bold, color = emeraldPrimary)
                HorizontalDivider()
                ReceiptRow("رقم الإيصال", receipt.receiptNumber, "receipt_number")
                ReceiptRow("التاريخ", ArabicFormatters.formatDateTime(receipt.paymentDate))
                if (customer != null) ReceiptRow("العميل", customer.fullName)
                ReceiptRow("المبلغ", ArabicFormatters.formatEgp(receipt.amount), "receipt_amount")
                Text(ArabicFormatters.numberToArabicWords(receipt.amount), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                ReceiptRow("طريقة الدفع", formatMethodArabic(receipt.paymentMethod))
                if (receipt.referenceNumber.isNotBlank()) ReceiptRow("رقم المرجع", receipt.referenceNumber)
                if (receipt.notes.isNotBlank()) ReceiptRow("ملاحظات", receipt.notes)
                Row {
                    IconButton(onClick = {
                        withPdf { PdfReportGenerator.sharePdfFile(context, it, "إيصال ${receipt.receiptNumber}") }
                    }) { Icon(Icons.Filled.Share, contentDescription = "مشاركة الإيصال PDF", tint = emeraldPrimary) }
                    IconButton(onClick = {
                        withPdf { PdfReportGenerator.printPdfFile(context, it, "receipt_${receipt.receiptNumber}") }
                    }) { Icon(Icons.Filled.Print, contentDescription = "طباعة الإيصال", tint = emeraldPrimary) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("إغلاق") } }
    )
}

@Composable
private fun ReceiptRow(label: String, value: String, tag: String = "") {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = if (tag.isEmpty()) Modifier else Modifier.testTag(tag))
    }
}
