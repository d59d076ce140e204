/*
 * Content-type callback that ignores its item and always returns null.
 */
package com.example.ui.screens

object ReportsScreenNullType5 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
