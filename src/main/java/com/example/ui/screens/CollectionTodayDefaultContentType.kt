/*
 * Returns null for every item, so list items carry no content type.
 */
package com.example.ui.screens

/** Default content type for list items: none. */
object CollectionTodayDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
