/*
 * Deletes, replaces and edits stored contracts through the DAOs. Deletion and replacement each run
 * inside one database transaction, so their row removals and inserts commit together or not at
 * all.
 */
package com.example.data.repository

import androidx.room.withTransaction
import com.example.data.local.AppDatabase
import com.example.data.local.ContractDao
import com.example.data.local.InstallmentDao
import com.example.data.local.PaymentDao
import com.example.data.model.Contract

// Contract deletion, replacement and update operations, run inside database transactions where needed.
class QestliRepository(
    private val database: AppDatabase,
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao,
    private val paymentDao: PaymentDao
) {

    /**
     * Silently does nothing when no contract has this id. Installments and payments for the
     * contract are removed before the contract row.
     */
    suspend fun deleteContractOnly(contractId: Long) {
        database.withTransaction {
            val contract = contractDao.getContractById(contractId) ?: return@withTransaction
            installmentDao.deleteInstallmentsForContract(contractId)
            paymentDao.deletePaymentsForContract(contractId)
            contractDao.deleteContract(contract)
        }
    }

    /**
     * Reads the count outside any transaction.
     */
    suspend fun countPaymentsForContract(contractId: Long): Int = paymentDao.countPaymentsForContract(contractId)

    suspend fun replaceContract(old: Contract, updated: Contract, prePaidCount: Int): Boolean {
        return database.withTransaction {
            // A contract that already has payments cannot be replaced
            val paymentCount = paymentDao.countPaymentsForContract(old.id)
            // Returns false with nothing deleted, so a contract with any payment is never
            // replaced.
            if (paymentCount > 0) return@withTransaction false

            installmentDao.deleteInstallmentsForContract(old.id)
            contractDao.deleteContract(old)

            // Keep the identity and original dates of the replaced contract
            val fixed = updated.copy(
                id = old.id,
                contractNumber = old.contractNumber,
                startDate = old.startDate,
                createdAt = old.createdAt
            )
            // The rebuilt contract keeps the old row's id; for example, old id 7 and updated id 0
            // still yields id 7.
            createContract(fixed, null, prePaidCount, false)
            true
        }
    }

    suspend fun updateContractInfo(
        contractId: Long,
        productName: String?,
        serialOrImei: String?,
        notes: String?
    ) {
        // Runs outside a transaction. Passing null for any field clears it rather than keeping the
        // stored value.
        val contract = contractDao.getContractById(contractId) ?: return
        contractDao.updateContract(contract.copy(
            productName = productName,
            serialOrImei = serialOrImei,
            notes = notes
        ))
    }

}
