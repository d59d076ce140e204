/*
 * Content-type function that ignores the item and always yields null.
 */
package com.example.ui.screens

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
