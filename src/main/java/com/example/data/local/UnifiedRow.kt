/*
 * Holds one display row: customer, contact, due date, status label and color, and amount.
 */
package com.example.data.local

data class UnifiedRow(
    val sortPriority: Int,
    val customerName: String,
    val phone: String,
    val detail: String,
    val dueDate: Long,
    val statusLabel: String,
    val statusColor: Int,
    val amount: Double
)
