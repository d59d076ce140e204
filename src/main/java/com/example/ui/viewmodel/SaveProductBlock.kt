/*
 * Saves a product and shows a success snackbar, unless it is new (id 0) and the view model returns
 * a block message, which is shown instead.
 */
package com.example.ui.viewmodel

import com.example.data.model.Product

internal class SaveProductBlock(
    private val product: Product,
    private val viewModel: QestliViewModel
) {
    suspend operator fun invoke() {
        if (product.id == 0L) {
            viewModel.newRecordBlockMessage()?.let { msg -> viewModel.showSnackbar(msg); return }
        }
        viewModel.repository.saveProduct(product)
        viewModel.showSnackbar("تم حفظ المنتج بالمخزون!")
    }
}
