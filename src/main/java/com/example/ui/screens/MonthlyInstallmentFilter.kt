/*
 * Three choices: all, unpaid or paid, the tabs of the contract installments screen.
 */
package com.example.ui.screens

internal enum class MonthlyInstallmentFilter {
    ALL,
    UNPAID,
    PAID,
}
