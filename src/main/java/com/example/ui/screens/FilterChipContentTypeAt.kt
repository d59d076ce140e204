/*
 * Applies contentType to items[index], passing a null result through; an index outside items
 * throws.
 */
package com.example.ui.screens

// Resolves the content type of the item at the given index.
class FilterChipContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
