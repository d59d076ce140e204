/*
 * Ignores whatever value it receives and always returns null, for every row.
 */
package com.example.ui.screens

// Default content type: no item has one.
object MonthlyRowNullFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
