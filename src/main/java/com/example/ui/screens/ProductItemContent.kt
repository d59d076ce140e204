/*
 * Draws the product at a given index as a product card. Editing does not call the view model; it
 * only puts the product into the shared editingProduct state for other UI to observe. Deleting
 * goes straight to the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.data.model.Product
import com.example.ui.viewmodel.QestliViewModel

class ProductItemContent(private val items: List<Product>, private val viewModel: QestliViewModel, private val editingProduct: MutableState<Product?>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Read once, so both callbacks refer to this same product.
        val product = items[index]
        ProductCardItem(
            product = product,
            onEdit = { editingProduct.value = product },
            onDelete = {
                viewModel.deleteProduct(product)
            },
        )
    }
}
