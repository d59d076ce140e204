/*
 * Room DAO over the customers table. Deleting a customer cascades to its contracts, installments,
 * payments and installment contracts through the tables' foreign keys.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Customer
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    /**
     * Newest customer first. The Flow re-emits on any change to the customers table.
     */
    @Query("SELECT * FROM customers ORDER BY createdAt DESC")
    fun getAllCustomers(): Flow<List<Customer>>

    /**
     * One term is searched in four columns, anywhere in each value because of the surrounding %
     * signs. An empty term therefore returns all customers, and % or _ in the term act as
     * wildcards.
     */
    @Query("SELECT * FROM customers WHERE fullName LIKE '%' || :query || '%' OR phone LIKE '%' || :query || '%' OR secondaryPhone LIKE '%' || :query || '%' OR nationalId LIKE '%' || :query || '%' ORDER BY createdAt DESC")
    fun searchCustomers(query: String): Flow<List<Customer>>

    /**
     * Null when no customer has this id.
     */
    @Query("SELECT * FROM customers WHERE id = :id LIMIT 1")
    suspend fun getCustomerById(id: Long): Customer?

    @Query("SELECT COUNT(*) FROM customers")
    fun getCustomerCountFlow(): Flow<Int>

    /**
     * Returns the row id of the new customer. Pass id 0 to let SQLite assign it; an existing id
     * makes the insert throw.
     */
    @Insert
    suspend fun insertCustomer(customer: Customer): Long

    @Insert
    suspend fun insertCustomers(customers: List<Customer>)

    /**
     * The row is matched by customer.id and all its columns are overwritten. An unknown id updates
     * nothing.
     */
    @Update
    suspend fun updateCustomer(customer: Customer)

    @Delete
    suspend fun deleteCustomer(customer: Customer)

    /**
     * Removes every customer row in a single statement.
     */
    @Query("DELETE FROM customers")
    suspend fun deleteAllCustomers()
}
