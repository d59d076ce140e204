/*
 * The three report sections: collection, overdue and profits.
 */
package com.example.ui.screens

enum class ReportTab {
    COLLECTION,
    OVERDUE,
    PROFITS,
}
