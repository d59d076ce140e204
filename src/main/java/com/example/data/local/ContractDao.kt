/*
 * Room DAO over the contracts table; list reads come back as Flows, newest contract first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Contract
import kotlinx.coroutines.flow.Flow

@Dao
interface ContractDao {
    /**
     * Returns the new row id. An id of 0 lets SQLite assign one, while a contract whose id already
     * exists makes the insert abort with an exception rather than replace the row.
     */
    @Insert
    suspend fun insertContract(contract: Contract): Long

    @Insert
    suspend fun insertContracts(contracts: List<Contract>)

    @Delete
    suspend fun deleteContract(contract: Contract)

    @Update
    suspend fun updateContract(contract: Contract)

    /**
     * Each Flow here emits again whenever the contracts table changes, so collectors see inserts,
     * updates and deletes without querying again.
     */
    @Query("SELECT * FROM contracts ORDER BY createdAt DESC")
    fun getAllContracts(): Flow<List<Contract>>

    @Query("SELECT * FROM contracts WHERE customerId = :customerId ORDER BY createdAt DESC")
    fun getContractsForCustomer(customerId: Long): Flow<List<Contract>>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM contracts WHERE id = :id LIMIT 1")
    suspend fun getContractById(id: Long): Contract?

    @Query("SELECT * FROM contracts WHERE status = 'ACTIVE'")
    fun getActiveContracts(): Flow<List<Contract>>

    /**
     * The term is wrapped in % on both sides, so it matches anywhere in any of the three columns;
     * an empty query matches every contract. A % or _ typed by the user acts as a wildcard, and
     * SQLite's LIKE ignores case only for ASCII letters.
     */
    @Query("""
        SELECT * FROM contracts 
        WHERE contractNumber LIKE '%' || :query || '%' 
           OR productName LIKE '%' || :query || '%' 
           OR serialOrImei LIKE '%' || :query || '%'
        ORDER BY createdAt DESC
    """)
    fun searchContracts(query: String): Flow<List<Contract>>

    /**
     * Removes every contract in one statement without needing any entity.
     */
    @Query("DELETE FROM contracts")
    suspend fun deleteAllContracts()
}
