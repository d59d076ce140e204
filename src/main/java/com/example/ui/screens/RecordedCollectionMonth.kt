/*
 * One month's collected amount and record count, flagged when current.
 */
package com.example.ui.screens

data class RecordedCollectionMonth(
    val label: String,
    val amount: Double,
    val records: Int,
    val current: Boolean,
)
