/*
 * Room DAO for a single settings row, which both queries pin to id 1.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.ShopSettings
import kotlinx.coroutines.flow.Flow

@Dao
interface SettingsDao {
    /**
     * REPLACE lets the same insert either create the row or overwrite it, so callers need not
     * check whether it exists first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateSettings(settings: ShopSettings)

    @Update
    suspend fun updateSettings(settings: ShopSettings)

    @Query("SELECT * FROM shop_settings WHERE id = 1 LIMIT 1")
    fun getSettingsFlow(): Flow<ShopSettings?>

    @Query("SELECT * FROM shop_settings WHERE id = 1 LIMIT 1")
    suspend fun getSettings(): ShopSettings?
}
