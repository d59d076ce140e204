/*
 * Returns the content type the callback gives the list item at the given index.
 */
package com.example.ui.screens

class ReportsOverdueContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
