/*
 * Maps an index to the content type of that item, possibly null.
 */
package com.example.ui.screens

internal class ContractCardContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
