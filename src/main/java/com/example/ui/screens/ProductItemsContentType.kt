/*
 * Maps a list index to the content type of the product there, which may be null.
 */
package com.example.ui.screens

import com.example.data.model.Product

class ProductItemsContentType(private val contentType: (Product) -> Any?, private val items: List<Product>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
