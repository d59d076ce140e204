/*
 * Maps a list index to a key by applying the key function to the item at that index.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.InstallmentAlertItem

internal class ItemKeyAdapter(
    private val key: (InstallmentAlertItem) -> Any,
    private val items: List<InstallmentAlertItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
