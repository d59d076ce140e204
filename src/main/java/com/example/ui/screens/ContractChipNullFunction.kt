/*
 * Ignores whatever value it receives and always returns null, for every chip.
 */
package com.example.ui.screens

// Default content type: no item has one.
object ContractChipNullFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
