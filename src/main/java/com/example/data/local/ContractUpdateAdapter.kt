/*
 * Update adapter for the contracts table that ContractDao_Impl uses: rewrites every column of the
 * row whose id is the entity's id.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Contract

/**
 * Room's update for contracts uses this adapter. A contract whose id matches no row changes
 * nothing and raises no error.
 */
public class ContractUpdateAdapter : EntityDeleteOrUpdateAdapter<Contract>() {
  /**
   * The statement has 24 placeholders: 23 in SET, including id itself, and the 24th in WHERE. The
   * row is found by the entity's id, and its id column is rewritten to that same value. OR ABORT
   * means a constraint failure undoes this statement's change and throws.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `contracts` SET `id` = ?,`contractNumber` = ?,`customerId` = ?,`productName` = ?,`productCategory` = ?,`serialOrImei` = ?,`cashPrice` = ?,`downPayment` = ?,`profitRate` = ?,`profitType` = ?,`profitAmount` = ?,`totalAmount` = ?,`remainingAmount` = ?,`installmentsCount` = ?,`installmentInterval` = ?,`startDate` = ?,`firstInstallmentDate` = ?,`lateFeeRule` = ?,`lateFeeAmount` = ?,`gracePeriodDays` = ?,`contractNotes` = ?,`status` = ?,`createdAt` = ? WHERE `id` = ?"

  /**
   * Indices 1 to 23 must follow the SET column order above. Every column is overwritten, so an
   * entity read earlier and edited replaces fields that someone else changed in the meantime.
   */
  protected override fun bind(statement: SQLiteStatement, entity: Contract) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.contractNumber)
    statement.bindLong(3, entity.customerId)
    statement.bindText(4, entity.productName)
    statement.bindText(5, entity.productCategory)
    statement.bindText(6, entity.serialOrImei)
    statement.bindDouble(7, entity.cashPrice)
    statement.bindDouble(8, entity.downPayment)
    statement.bindDouble(9, entity.profitRate)
    statement.bindText(10, entity.profitType)
    statement.bindDouble(11, entity.profitAmount)
    statement.bindDouble(12, entity.totalAmount)
    statement.bindDouble(13, entity.remainingAmount)
    // The Int count is widened to Long for the integer bind. gracePeriodDays at index 20 is
    // handled the same way.
    statement.bindLong(14, entity.installmentsCount.toLong())
    statement.bindText(15, entity.installmentInterval)
    statement.bindLong(16, entity.startDate)
    statement.bindLong(17, entity.firstInstallmentDate)
    statement.bindText(18, entity.lateFeeRule)
    statement.bindDouble(19, entity.lateFeeAmount)
    statement.bindLong(20, entity.gracePeriodDays.toLong())
    statement.bindText(21, entity.contractNotes)
    statement.bindText(22, entity.status)
    statement.bindLong(23, entity.createdAt)
    // Index 24 feeds WHERE `id` = ?. Without it the parameter stays unbound, the clause compares
    // against NULL, and no row is updated.
    statement.bindLong(24, entity.id)
  }
}
