/*
 * Room DAO over the expenses table, newest expense first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Expense
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseDao {
    /**
     * Returns a Flow that Room re-runs and re-emits whenever the expenses table changes; rows
     * sharing an expenseDate have no set order among themselves.
     */
    @Query("SELECT * FROM expenses ORDER BY expenseDate DESC")
    fun getAllExpenses(): Flow<List<Expense>>

    /**
     * REPLACE makes an expense whose id already exists overwrite that row; an id of 0 gets a
     * freshly assigned row id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExpense(expense: Expense): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExpenses(expenses: List<Expense>)

    @Update
    suspend fun updateExpense(expense: Expense)

    @Delete
    suspend fun deleteExpense(expense: Expense)

    /**
     * Empties the whole table in one statement.
     */
    @Query("DELETE FROM expenses")
    suspend fun deleteAllExpenses()
}
