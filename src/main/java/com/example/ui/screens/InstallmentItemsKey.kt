/*
 * Maps a list index to the key of the contract there; an index outside items throws.
 */
package com.example.ui.screens

import com.example.data.model.InstallmentContractWithCustomer

class InstallmentItemsKey(private val key: (InstallmentContractWithCustomer) -> Any, private val items: List<InstallmentContractWithCustomer>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
