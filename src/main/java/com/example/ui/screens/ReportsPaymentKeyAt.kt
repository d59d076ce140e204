/*
 * Returns the key callback's result for the list item at the given index.
 */
package com.example.ui.screens

class ReportsPaymentKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
