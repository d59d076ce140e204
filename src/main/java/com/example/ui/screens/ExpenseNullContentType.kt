/*
 * Ignores its argument and always returns null for expense items.
 */
package com.example.ui.screens

// Default content type for every expense item.
object ExpenseNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
