/*
 * Saves a customer, refreshes the license state, shows a success snackbar, then passes the saved
 * result to onSaved.
 */
package com.example.ui.viewmodel

import com.example.data.model.Customer

internal class SaveCustomerBlock(
    private val customer: Customer,
    private val viewModel: QestliViewModel,
    private val onSaved: (Long) -> Unit
) {

    suspend operator fun invoke() {

        // Only new records (id 0) are checked; a non-null block message is shown and the save and
        // callback are skipped.
        if (customer.id == 0L) {

            viewModel.newRecordBlockMessage()?.let { msg ->

                viewModel.showSnackbar(msg)

                return
            }
        }

        val saved = viewModel.repository.saveCustomer(
            customer
        )

        viewModel._licenseState.value = viewModel.currentLicenseState()

        viewModel.showSnackbar("تم حفظ بيانات العميل بنجاح!")

        onSaved(saved)
    }
}
