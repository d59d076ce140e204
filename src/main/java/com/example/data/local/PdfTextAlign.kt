/*
 * Lists the three text alignments a PDF table column can take.
 */
package com.example.data.local

enum class PdfTextAlign {
    RIGHT, CENTER, LEFT
}
