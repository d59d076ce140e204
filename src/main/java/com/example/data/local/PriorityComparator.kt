/*
 * Orders rows by ascending sortPriority alone, so rows with equal priorities compare as zero.
 */
package com.example.data.local

class PriorityComparator : Comparator<com.example.data.local.UnifiedRow> {
    override fun compare(a: com.example.data.local.UnifiedRow, b: com.example.data.local.UnifiedRow): Int {
        return compareValues(a.sortPriority, b.sortPriority)
    }
}
