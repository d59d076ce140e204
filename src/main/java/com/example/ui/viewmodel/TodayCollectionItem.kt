/*
 * Bundles one installment with its customer and contract, plus overdue status, into a single row.
 */
package com.example.ui.viewmodel

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment

/**
 * The isOverdue and overdueDays values are stored as passed in, and nothing here checks that they
 * agree.
 */
data class TodayCollectionItem(
    val installment: Installment,
    val customer: Customer,
    val contract: Contract,
    val isOverdue: Boolean,
    val overdueDays: Int
)
