/*
 * Holds a PDF table column's title, a Float weight and an alignment that defaults to RIGHT.
 */
package com.example.data.local

data class PdfTableColumn(
    val title: String,
    val weight: Float,
    val align: PdfTextAlign = PdfTextAlign.RIGHT
)
