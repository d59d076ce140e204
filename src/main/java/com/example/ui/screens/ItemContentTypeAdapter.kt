/*
 * Maps a list index to a content type by applying the function to that item; out-of-range indexes
 * throw.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.InstallmentAlertItem

internal class ItemContentTypeAdapter(
    private val contentType: (InstallmentAlertItem) -> Any?,
    private val items: List<InstallmentAlertItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
