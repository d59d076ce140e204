/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.example.ui.screens

// Default content type for every category chip item.
object FilterChipNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
