/*
 * Wraps another row comparator and uses ascending dueDate only to break its ties.
 */
package com.example.data.local

class ThenByDueDateComparator(private val previous: Comparator<com.example.data.local.UnifiedRow>) : Comparator<com.example.data.local.UnifiedRow> {
    override fun compare(a: com.example.data.local.UnifiedRow, b: com.example.data.local.UnifiedRow): Int {
        val result = previous.compare(a, b)
        // A nonzero result from previous decides the order, and dueDate is then ignored.
        if (result != 0) return result
        return compareValues(a.dueDate, b.dueDate)
    }
}
