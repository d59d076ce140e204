/*
 * Flat alert record holding display fields, a severity, and a typed source holding the underlying
 * model objects.
 */
package com.example.ui.viewmodel

data class InstallmentAlertItem(
    val key: String,
    val severity: InstallmentAlertSeverity,
    val customerName: String,
    val customerPhone: String,
    val subtitle: String,
    val amount: Double,
    val dueDate: Long,
    val daysDelta: Int,
    val source: InstallmentAlertSource
)
