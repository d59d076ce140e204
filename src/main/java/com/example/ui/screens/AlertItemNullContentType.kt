/*
 * Function object that returns null as the key for any item.
 */
package com.example.ui.screens

internal object AlertItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
