/*
 * Delete adapter for the contracts table that ContractDao_Impl uses; only the id is bound.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Contract

public class ContractDeleteAdapter : EntityDeleteOrUpdateAdapter<Contract>() {
  protected override fun createQuery(): String = "DELETE FROM `contracts` WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Contract) {
    statement.bindLong(1, entity.id)
  }
}
