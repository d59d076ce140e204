/*
 * Comparing b to a puts overdue items first, since false normally sorts before true.
 */
package com.example.ui.viewmodel

internal class OverdueComparator : Comparator<TodayCollectionItem> {
    override fun compare(a: TodayCollectionItem, b: TodayCollectionItem): Int {
        return compareValues(b.isOverdue, a.isOverdue)
    }
}
