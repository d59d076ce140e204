/*
 * Three choices: all, unpaid or paid. The enum is private, so only this file can use it.
 */
package com.example.ui.screens

private enum class MonthlyInstallmentFilter {
    ALL,
    UNPAID,
    PAID,
}
