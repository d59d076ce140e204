/*
 * Content-type callback that ignores its item and always returns null.
 */
package com.example.ui.screens

object ReportsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
