/*
 * Room DAO over the installments table. Unpaid means remainingAmount > 0.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Installment
import kotlinx.coroutines.flow.Flow

@Dao
interface InstallmentDao {
    /**
     * Default ABORT strategy: a duplicate id throws rather than replacing; returns the new row id.
     */
    @Insert
    suspend fun insertInstallment(installment: Installment): Long

    @Insert
    suspend fun insertInstallments(installments: List<Installment>)

    @Delete
    suspend fun deleteInstallment(installment: Installment)

    @Update
    suspend fun updateInstallment(installment: Installment)

    /**
     * Each installment is matched by its primary key; ones with no matching row change nothing.
     */
    @Update
    suspend fun updateInstallments(installments: List<Installment>)

    /**
     * Earliest due date first, across all contracts and customers.
     */
    @Query("SELECT * FROM installments ORDER BY dueDate ASC")
    fun getAllInstallments(): Flow<List<Installment>>

    /**
     * Sorted by installmentNumber, so a contract's schedule reads in sequence.
     */
    @Query("SELECT * FROM installments WHERE contractId = :contractId ORDER BY installmentNumber ASC")
    fun getInstallmentsForContract(contractId: Long): Flow<List<Installment>>

    @Query("SELECT * FROM installments WHERE customerId = :customerId ORDER BY dueDate ASC")
    fun getInstallmentsForCustomer(customerId: Long): Flow<List<Installment>>

    @Query("SELECT * FROM installments WHERE id = :id LIMIT 1")
    suspend fun getInstallmentById(id: Long): Installment?

    @Query("SELECT * FROM installments WHERE dueDate BETWEEN :startOfDay AND :endOfDay AND remainingAmount > 0")
    fun getInstallmentsDueBetween(startOfDay: Long, endOfDay: Long): Flow<List<Installment>>

    /**
     * dueDate must be strictly earlier than now and some amount must remain, so a row due exactly
     * at now is not overdue and a fully paid one never appears.
     */
    @Query("SELECT * FROM installments WHERE dueDate < :now AND remainingAmount > 0 ORDER BY dueDate ASC")
    fun getOverdueInstallments(now: Long): Flow<List<Installment>>

    /**
     * Removes every installment row of one contract.
     */
    @Query("DELETE FROM installments WHERE contractId = :contractId")
    suspend fun deleteInstallmentsForContract(contractId: Long)

    @Query("DELETE FROM installments")
    suspend fun deleteAllInstallments()
}
