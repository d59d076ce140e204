/*
 * Turns payment records and overdue installments into shareable text, a CSV export and a
 * plain-text report. Both functions look up each row's customer and contract by id in the lists
 * passed in. Neither keeps any state, so they can be called in any order.
 */
package com.example.ui.screens

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord
import com.example.ui.components.ArabicFormatters

fun buildPaymentsCsv(
    payments: List<PaymentRecord>,
    customers: List<Customer>,
    contracts: List<Contract>
): String {
    // The header row fixes eight columns, and every appended row must keep this same column order.
    val csvBuilder = StringBuilder("رقم الإيصال,تاريخ الدفع,اسم العميل,رقم الهاتف,المنتج,المبلغ (ج.م),طريقة الدفع,ملاحظات\n")
    payments.forEach { p ->
        val customer = customers.find { it.id == p.customerId }
        val contract = contracts.find { it.id == p.contractId }
        val dateStr = ArabicFormatters.formatDateTime(p.paymentDate)
        // Double embedded quotes so text fields stay valid inside quoted CSV cells
        val safeNotes = p.notes.replace("\"", "\"\"")
        val safeClientName = (customer?.fullName ?: "").replace("\"", "\"\"")
        val safeProductName = (contract?.productName ?: "").replace("\"", "\"\"")
        // Receipt number and amount go in unquoted, while every other cell is wrapped in double
        // quotes.
        csvBuilder.append("${p.receiptNumber},\"$dateStr\",\"$safeClientName\",\"${customer?.phone ?: ""}\",\"$safeProductName\",${p.amount},\"${p.paymentMethod}\",\"$safeNotes\"\n")
    }
    return csvBuilder.toString()
}

fun buildOverdueReportText(
    installments: List<Installment>,
    customers: List<Customer>,
    contracts: List<Contract>,
    shopName: String
): String {
    val sb = StringBuilder()
    sb.appendLine("════════" + "════════" + "════════" + "════════")
    sb.appendLine("       تقرير الأقساط المتأخرة      ")
    sb.appendLine("          $shopName          ")
    sb.appendLine("════════" + "════════" + "════════" + "════════")
    // The total covers every installment passed in. An empty list gives a zero total and a report
    // with only the header and footer.
    val totalOverdue = installments.sumOf { it.remainingAmount }
    sb.appendLine("إجمالي المتأخرات: ${ArabicFormatters.formatEgp(totalOverdue)}")
    sb.appendLine("عدد الأقساط المتأخرة: ${installments.size} قسط")
    sb.appendLine("────────" + "────────" + "────────" + "────────")

    installments.forEachIndexed { index, inst ->
        val customer = customers.find { it.id == inst.customerId }
        val contract = contracts.find { it.id == inst.contractId }
        val diff = System.currentTimeMillis() - inst.dueDate
        // Integer division floors the elapsed time, so 36 hours late shows 1 day. A due date that
        // is still in the future also shows 1 day because of the minimum.
        val daysLate = (diff / (24 * 60 * 60 * 1000L)).toInt().coerceAtLeast(1)
        // Entries are numbered from 1, and a missing customer prints a fallback name with empty
        // parentheses.
        sb.appendLine("${index + 1}. العميل: ${customer?.fullName ?: "غير معروف"} (${customer?.phone ?: ""})")
        sb.appendLine("   المنتج: ${contract?.productName ?: ""}")
        sb.appendLine("   قسط رقم: ${inst.installmentNumber} • تاريخ الاستحقاق: ${ArabicFormatters.formatDate(inst.dueDate)}")
        sb.appendLine("   المبلغ المتبقي: ${ArabicFormatters.formatEgp(inst.remainingAmount)} (تأخير $daysLate يوم)")
        sb.appendLine("────────" + "────────" + "────────" + "────────")
    }

    sb.appendLine("تم الإصدار بواسطة تطبيق قسّطلي")
    return sb.toString()
}
