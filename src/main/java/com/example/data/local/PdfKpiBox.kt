/*
 * One box of a PDF report's KPI row: a label, its value and the accent color (an ARGB int) of the
 * box's top stripe and value.
 */
package com.example.data.local

data class PdfKpiBox(
    val label: String,
    val value: String,
    val accentColor: Int
)
