package com.example.ui.viewmodel

import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary

/**
 * Joins a Customer with its financial summary and active contract count, compared by value.
 */
data class CustomerWithMeta(
    val customer: Customer,
    val summary: CustomerFinancialSummary,
    val activeContractsCount: Int
)
