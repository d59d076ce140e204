package com.example.data.model

// Amount collected for a single month
data class MonthlyCollectionPoint(
    val monthName: String,
    val amount: Double
)
