/*
 * Its argument is never read, so one shared instance suits any list.
 */
package com.example.ui.screens

// Default content type for the product list: every item yields null.
object ProductItemsNullContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
