/*
 * Applies key to items[index]; an index outside items throws IndexOutOfBoundsException.
 */
package com.example.ui.screens

// Resolves the key of the item at the given index.
class ExpenseKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
