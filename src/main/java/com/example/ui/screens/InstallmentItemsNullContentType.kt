/*
 * Its argument is never read, so one shared instance suits any list.
 */
package com.example.ui.screens

// Default content type for the contract list: every item yields null.
object InstallmentItemsNullContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
