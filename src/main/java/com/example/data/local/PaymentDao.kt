/*
 * Room DAO over the payments table, newest payment first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.PaymentRecord
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentDao {
    /**
     * REPLACE overwrites a payment with the same id instead of throwing; returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayment(payment: PaymentRecord): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayments(payments: List<PaymentRecord>)

    /**
     * Matches by the payment's primary key.
     */
    @Delete
    suspend fun deletePayment(payment: PaymentRecord)

    /**
     * Newest payment first; the flow re-emits on every change to payments.
     */
    @Query("SELECT * FROM payments ORDER BY paymentDate DESC")
    fun getAllPayments(): Flow<List<PaymentRecord>>

    @Query("SELECT * FROM payments WHERE contractId = :contractId ORDER BY paymentDate DESC")
    fun getPaymentsForContract(contractId: Long): Flow<List<PaymentRecord>>

    @Query("SELECT * FROM payments WHERE customerId = :customerId ORDER BY paymentDate DESC")
    fun getPaymentsForCustomer(customerId: Long): Flow<List<PaymentRecord>>

    /**
     * Null when no payment has this id.
     */
    @Query("SELECT * FROM payments WHERE id = :id LIMIT 1")
    suspend fun getPaymentById(id: Long): PaymentRecord?

    @Query("SELECT * FROM payments WHERE paymentDate BETWEEN :startTime AND :endTime ORDER BY paymentDate DESC")
    fun getPaymentsBetween(startTime: Long, endTime: Long): Flow<List<PaymentRecord>>

    /**
     * Returns 0 when the contract has no payments.
     */
    @Query("SELECT COUNT(*) FROM payments WHERE contractId = :contractId")
    suspend fun countPaymentsForContract(contractId: Long): Int

    /**
     * Removes only the payments of the given contract.
     */
    @Query("DELETE FROM payments WHERE contractId = :contractId")
    suspend fun deletePaymentsForContract(contractId: Long)

    /**
     * Empties the payments table entirely.
     */
    @Query("DELETE FROM payments")
    suspend fun deleteAllPayments()
}
