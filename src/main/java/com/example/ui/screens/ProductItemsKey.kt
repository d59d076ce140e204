/*
 * Maps a list index to the key of the product at that position in items.
 */
package com.example.ui.screens

import com.example.data.model.Product

class ProductItemsKey(private val key: (Product) -> Any, private val items: List<Product>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
