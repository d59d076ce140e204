/*
 * Saves an installment contract. An id of 0 means it is new: the contract is inserted, and monthly
 * installments are built from the generated id and inserted. Otherwise only the contract row is
 * updated.
 */
package com.example.data.repository

import com.example.data.model.InstallmentContract

/**
 * Action class for saving installment contracts.
 */
internal class SaveInstallmentContractAction(
    private val contract: InstallmentContract,
    private val repository: QestliRepository
) {
    suspend operator fun invoke(): Long {
        val dao = repository.installmentContractDao
        return if (contract.id == 0L) {
            val newId = dao.insertInstallmentContract(contract)
            // The installments are built only after the insert, so they use the generated id
            // rather than 0.
            val installments = repository.buildMonthlyInstallmentsForContract(newId, contract)
            repository.installmentContractDao.insertMonthlyInstallments(installments)
            newId
        } else {
            // Updating does not rebuild or remove the existing installments.
            dao.updateInstallmentContract(contract)
            contract.id
        }
    }
}
