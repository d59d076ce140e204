/*
 * Turns an index into the content type of the contract at that position, possibly null; indexes
 * outside items throw.
 */
package com.example.ui.screens

import com.example.data.model.InstallmentContractWithCustomer

class InstallmentItemsContentType(private val contentType: (InstallmentContractWithCustomer) -> Any?, private val items: List<InstallmentContractWithCustomer>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
