package com.example.ui.viewmodel

/**
 * Four filter choices for customers; ALL is declared first, ordinal zero.
 */
enum class CustomerFilter {
    ALL,
    OVERDUE,
    DUE_TODAY,
    PAID_OFF
}
