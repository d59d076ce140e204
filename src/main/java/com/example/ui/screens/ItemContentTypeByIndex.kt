/*
 * Turns a per-item content-type function into an index lookup, passing null types through.
 */
package com.example.ui.screens

internal class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
