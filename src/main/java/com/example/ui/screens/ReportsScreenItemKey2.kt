/*
 * Returns the key callback's result for the list item at index p1.
 */
package com.example.ui.screens

class ReportsScreenItemKey2(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
