/*
 * Refines another comparator: only when it reports a tie do items with more overdue days come
 * first, by comparing b to a.
 */
package com.example.ui.viewmodel

internal class OverdueDaysComparator(
    private val previous: Comparator<TodayCollectionItem>
) : Comparator<TodayCollectionItem> {
    override fun compare(a: TodayCollectionItem, b: TodayCollectionItem): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(b.overdueDays, a.overdueDays)
    }
}
