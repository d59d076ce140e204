package com.example.ui.viewmodel

/**
 * Three alert levels with ordinals OVERDUE 0, DUE_TODAY 1, UPCOMING_SOON 2.
 */
enum class InstallmentAlertSeverity {
    OVERDUE,
    DUE_TODAY,
    UPCOMING_SOON
}
