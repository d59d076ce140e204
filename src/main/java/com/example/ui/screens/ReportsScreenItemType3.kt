/*
 * Returns the content type the callback gives the list item at index p1.
 */
package com.example.ui.screens

class ReportsScreenItemType3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
