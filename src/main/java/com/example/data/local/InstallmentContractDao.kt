/*
 * Room DAO over installment_contracts and their monthly schedule rows in
 * contract_monthly_installments.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import kotlinx.coroutines.flow.Flow

@Dao
interface InstallmentContractDao {
    /**
     * Plain Insert keeps the default ABORT strategy, so inserting an id that already exists throws
     * instead of replacing; the new row id is returned.
     */
    @Insert
    suspend fun insertInstallmentContract(contract: InstallmentContract): Long

    @Insert
    suspend fun insertMonthlyInstallment(item: ContractMonthlyInstallment): Long

    /**
     * Inserts a whole list of schedule rows in one call.
     */
    @Insert
    suspend fun insertMonthlyInstallments(items: List<ContractMonthlyInstallment>)

    /**
     * Matches the row by the contract's primary key.
     */
    @Delete
    suspend fun deleteInstallmentContract(contract: InstallmentContract)

    @Update
    suspend fun updateInstallmentContract(contract: InstallmentContract)

    @Query("SELECT * FROM installment_contracts ORDER BY startDate DESC")
    fun getAllInstallmentContracts(): Flow<List<InstallmentContract>>

    /**
     * Transaction makes the contract rows and their related customer rows load together, so a
     * write cannot land between the two reads.
     */
    @Transaction
    @Query("SELECT * FROM installment_contracts ORDER BY startDate DESC")
    fun getAllInstallmentContractsWithCustomer(): Flow<List<InstallmentContractWithCustomer>>

    /**
     * Re-emits whenever installment_contracts changes, newest start date first.
     */
    @Query("SELECT * FROM installment_contracts WHERE customerId = :customerId ORDER BY startDate DESC")
    fun getInstallmentContractsForCustomer(customerId: Long): Flow<List<InstallmentContract>>

    /**
     * Returns null when no contract has this id.
     */
    @Query("SELECT * FROM installment_contracts WHERE id = :id LIMIT 1")
    suspend fun getInstallmentContractById(id: Long): InstallmentContract?

    @Query("SELECT * FROM contract_monthly_installments ORDER BY installmentContractId ASC, installmentNumber ASC")
    fun getAllMonthlyInstallments(): Flow<List<ContractMonthlyInstallment>>

    /**
     * Re-emits on every change to the table; the Sync variant below reads the same rows once and
     * returns a plain list.
     */
    @Query("SELECT * FROM contract_monthly_installments WHERE installmentContractId = :contractId ORDER BY installmentNumber ASC")
    fun getMonthlyInstallmentsForContract(contractId: Long): Flow<List<ContractMonthlyInstallment>>

    @Query("SELECT * FROM contract_monthly_installments WHERE installmentContractId = :contractId ORDER BY installmentNumber ASC")
    suspend fun getMonthlyInstallmentsForContractSync(contractId: Long): List<ContractMonthlyInstallment>

    /**
     * This statement names only installment_contracts; schedule rows have their own delete below.
     */
    @Query("DELETE FROM installment_contracts")
    suspend fun deleteAllInstallmentContracts()

    /**
     * Targets a single schedule row by its id; a null paidDate stores NULL in that column.
     */
    @Query("UPDATE contract_monthly_installments SET isPaid = :isPaid, paidDate = :paidDate WHERE id = :id")
    suspend fun updateMonthlyInstallmentStatus(id: Long, isPaid: Boolean, paidDate: Long?)

    /**
     * Clears the schedule rows of one contract only.
     */
    @Query("DELETE FROM contract_monthly_installments WHERE installmentContractId = :contractId")
    suspend fun deleteMonthlyInstallmentsForContract(contractId: Long)

    /**
     * Empties the whole schedule table.
     */
    @Query("DELETE FROM contract_monthly_installments")
    suspend fun deleteAllMonthlyInstallments()
}
