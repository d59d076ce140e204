/*
 * Defines a summary of a backup's contents, with per-kind record counts and one derived total.
 */
package com.example.data.repository

class QestliRepository {

    // Summary of a backup: its format version, export time and how many records of each kind it holds.
    data class BackupPreview(
        val version: Int,
        val exportedAt: Long,
        val customersCount: Int,
        val contractsCount: Int,
        val installmentsCount: Int,
        val paymentsCount: Int,
        val productsCount: Int,
        val expensesCount: Int,
        val installmentContractsCount: Int,
        val hasSettings: Boolean
    ) {
        /**
         * Recomputed on every read from the seven counts, leaving out version, exportedAt and
         * hasSettings. For example, 3 customers, 2 contracts and 5 installments with all else zero
         * give 10.
         */
        val totalRecordsCount: Int
            get() = customersCount + contractsCount + installmentsCount +
                    paymentsCount + productsCount + expensesCount +
                    installmentContractsCount
    }
}
