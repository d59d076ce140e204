/*
 * Maps rows of the customers table to Customer objects and back, in the form Room generates for
 * CustomerDao. Deleting a row lets the foreign keys cascade to the customer's other rows.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Customer
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every CustomerDao call ends up here. The three adapters, each built once in init, handle insert,
 * delete and update; every query method maps result columns back to Customer by name.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CustomerDao_Impl(
  __db: RoomDatabase,
) : CustomerDao {
  /**
   * The database every statement and Flow in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insertCustomer and insertCustomers.
   */
  private val __insertAdapterOfCustomer: EntityInsertAdapter<Customer>

  /**
   * Binds only the id, so a Customer whose other fields are stale still deletes the right row.
   */
  private val __deleteAdapterOfCustomer: EntityDeleteOrUpdateAdapter<Customer>

  /**
   * Rewrites all columns of the row that has the entity's id.
   */
  private val __updateAdapterOfCustomer: EntityDeleteOrUpdateAdapter<Customer>
  /**
   * The SQL strings here and the bind indices inside each adapter must agree column by column;
   * Room prepares each adapter's statement from createQuery.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCustomer = object : EntityInsertAdapter<Customer>() {
      // nullif(?, 0) sends id 0 as NULL, so SQLite assigns the next rowid. Example: a new Customer
      // with id 0 gets, say, rowid 8 when the largest existing id is 7. OR ABORT makes a duplicate
      // id throw instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `customers` (`id`,`fullName`,`phone`,`secondaryPhone`,`nationalId`,`address`,`job`,`guarantorName`,`guarantorPhone`,`guarantorNationalId`,`notes`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Index 1 is the id and 2 to 12 follow the column list in order. Every text field is bound
      // as a non-null String.
      protected override fun bind(statement: SQLiteStatement, entity: Customer) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.fullName)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.secondaryPhone)
        statement.bindText(5, entity.nationalId)
        statement.bindText(6, entity.address)
        statement.bindText(7, entity.job)
        statement.bindText(8, entity.guarantorName)
        statement.bindText(9, entity.guarantorPhone)
        statement.bindText(10, entity.guarantorNationalId)
        statement.bindText(11, entity.notes)
        statement.bindLong(12, entity.createdAt)
      }
    }
    this.__deleteAdapterOfCustomer = object : EntityDeleteOrUpdateAdapter<Customer>() {
      // Only the primary key is needed to find the row. A missing id deletes nothing and does not
      // throw.
      protected override fun createQuery(): String = "DELETE FROM `customers` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Customer) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfCustomer = object : EntityDeleteOrUpdateAdapter<Customer>() {
      // The statement has thirteen placeholders: twelve in SET, with id set to its own value, and
      // the thirteenth in WHERE.
      protected override fun createQuery(): String = "UPDATE OR ABORT `customers` SET `id` = ?,`fullName` = ?,`phone` = ?,`secondaryPhone` = ?,`nationalId` = ?,`address` = ?,`job` = ?,`guarantorName` = ?,`guarantorPhone` = ?,`guarantorNationalId` = ?,`notes` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Customer) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.fullName)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.secondaryPhone)
        statement.bindText(5, entity.nationalId)
        statement.bindText(6, entity.address)
        statement.bindText(7, entity.job)
        statement.bindText(8, entity.guarantorName)
        statement.bindText(9, entity.guarantorPhone)
        statement.bindText(10, entity.guarantorNationalId)
        statement.bindText(11, entity.notes)
        statement.bindLong(12, entity.createdAt)
        // The WHERE id. Leaving it unbound would compare against NULL and update no row.
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * The block below runs once for the first emission and again each time the customers table is
   * invalidated.
   */
  public override fun getAllCustomers(): Flow<List<Customer>> {
    val _sql: String = "SELECT * FROM customers ORDER BY createdAt DESC"
    // The false means the read is not wrapped in a transaction. The table list tells Room's
    // invalidation tracker which table changes should re-run the block.
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // finally closes the statement even when a column lookup or a row read throws, so no
      // prepared statement is left open.
      try {
        // Column positions are looked up once by name before stepping. getColumnIndexOrThrow
        // throws when a column is absent, for example when the table's schema does not match
        // Customer.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfSecondaryPhone: Int = getColumnIndexOrThrow(_stmt, "secondaryPhone")
        val _columnIndexOfNationalId: Int = getColumnIndexOrThrow(_stmt, "nationalId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfJob: Int = getColumnIndexOrThrow(_stmt, "job")
        val _columnIndexOfGuarantorName: Int = getColumnIndexOrThrow(_stmt, "guarantorName")
        val _columnIndexOfGuarantorPhone: Int = getColumnIndexOrThrow(_stmt, "guarantorPhone")
        val _columnIndexOfGuarantorNationalId: Int = getColumnIndexOrThrow(_stmt, "guarantorNationalId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Customer> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one; an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: Customer
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpSecondaryPhone: String
          _tmpSecondaryPhone = _stmt.getText(_columnIndexOfSecondaryPhone)
          val _tmpNationalId: String
          _tmpNationalId = _stmt.getText(_columnIndexOfNationalId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpJob: String
          _tmpJob = _stmt.getText(_columnIndexOfJob)
          val _tmpGuarantorName: String
          _tmpGuarantorName = _stmt.getText(_columnIndexOfGuarantorName)
          val _tmpGuarantorPhone: String
          _tmpGuarantorPhone = _stmt.getText(_columnIndexOfGuarantorPhone)
          val _tmpGuarantorNationalId: String
          _tmpGuarantorNationalId = _stmt.getText(_columnIndexOfGuarantorNationalId)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Positional constructor call. The argument order must match Customer's parameter order,
          // or values land in the wrong fields without a compile error whenever two fields share a
          // type.
          _item = Customer(_tmpId,_tmpFullName,_tmpPhone,_tmpSecondaryPhone,_tmpNationalId,_tmpAddress,_tmpJob,_tmpGuarantorName,_tmpGuarantorPhone,_tmpGuarantorNationalId,_tmpNotes,_tmpCreatedAt)
          _result.add(_item)
        }
        // The finished list is the value the Flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getAllCustomers, but the rows are filtered by the search term.
   */
  public override fun searchCustomers(query: String): Flow<List<Customer>> {
    val _sql: String = "SELECT * FROM customers WHERE fullName LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR secondaryPhone LIKE '%' || ? || '%' OR nationalId LIKE '%' || ? || '%' ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The term is bound four times because each LIKE in the SQL has its own placeholder.
        // Binding fewer would leave later placeholders NULL, and those columns would never match.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfSecondaryPhone: Int = getColumnIndexOrThrow(_stmt, "secondaryPhone")
        val _columnIndexOfNationalId: Int = getColumnIndexOrThrow(_stmt, "nationalId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfJob: Int = getColumnIndexOrThrow(_stmt, "job")
        val _columnIndexOfGuarantorName: Int = getColumnIndexOrThrow(_stmt, "guarantorName")
        val _columnIndexOfGuarantorPhone: Int = getColumnIndexOrThrow(_stmt, "guarantorPhone")
        val _columnIndexOfGuarantorNationalId: Int = getColumnIndexOrThrow(_stmt, "guarantorNationalId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Customer> = mutableListOf()
        while (_stmt.step()) {
          val _item: Customer
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpSecondaryPhone: String
          _tmpSecondaryPhone = _stmt.getText(_columnIndexOfSecondaryPhone)
          val _tmpNationalId: String
          _tmpNationalId = _stmt.getText(_columnIndexOfNationalId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpJob: String
          _tmpJob = _stmt.getText(_columnIndexOfJob)
          val _tmpGuarantorName: String
          _tmpGuarantorName = _stmt.getText(_columnIndexOfGuarantorName)
          val _tmpGuarantorPhone: String
          _tmpGuarantorPhone = _stmt.getText(_columnIndexOfGuarantorPhone)
          val _tmpGuarantorNationalId: String
          _tmpGuarantorNationalId = _stmt.getText(_columnIndexOfGuarantorNationalId)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Customer(_tmpId,_tmpFullName,_tmpPhone,_tmpSecondaryPhone,_tmpNationalId,_tmpAddress,_tmpJob,_tmpGuarantorName,_tmpGuarantorPhone,_tmpGuarantorNationalId,_tmpNotes,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * performSuspending with true and false runs a read-only query outside a transaction on Room's
   * connection, suspending the caller rather than blocking it.
   */
  public override suspend fun getCustomerById(id: Long): Customer? {
    val _sql: String = "SELECT * FROM customers WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfSecondaryPhone: Int = getColumnIndexOrThrow(_stmt, "secondaryPhone")
        val _columnIndexOfNationalId: Int = getColumnIndexOrThrow(_stmt, "nationalId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfJob: Int = getColumnIndexOrThrow(_stmt, "job")
        val _columnIndexOfGuarantorName: Int = getColumnIndexOrThrow(_stmt, "guarantorName")
        val _columnIndexOfGuarantorPhone: Int = getColumnIndexOrThrow(_stmt, "guarantorPhone")
        val _columnIndexOfGuarantorNationalId: Int = getColumnIndexOrThrow(_stmt, "guarantorNationalId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: Customer?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpSecondaryPhone: String
          _tmpSecondaryPhone = _stmt.getText(_columnIndexOfSecondaryPhone)
          val _tmpNationalId: String
          _tmpNationalId = _stmt.getText(_columnIndexOfNationalId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpJob: String
          _tmpJob = _stmt.getText(_columnIndexOfJob)
          val _tmpGuarantorName: String
          _tmpGuarantorName = _stmt.getText(_columnIndexOfGuarantorName)
          val _tmpGuarantorPhone: String
          _tmpGuarantorPhone = _stmt.getText(_columnIndexOfGuarantorPhone)
          val _tmpGuarantorNationalId: String
          _tmpGuarantorNationalId = _stmt.getText(_columnIndexOfGuarantorNationalId)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = Customer(_tmpId,_tmpFullName,_tmpPhone,_tmpSecondaryPhone,_tmpNationalId,_tmpAddress,_tmpJob,_tmpGuarantorName,_tmpGuarantorPhone,_tmpGuarantorNationalId,_tmpNotes,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the current number of customers and a new count after every change to the table.
   */
  public override fun getCustomerCountFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM customers"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the else branch is only a fallback. Column 0 holds
        // the count, read as Long and narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The two flags make this a writable call inside a transaction. insertAndReturnId returns the
   * new rowid, the SQLite-assigned one when id was 0.
   */
  public override suspend fun insertCustomer(customer: Customer): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCustomer.insertAndReturnId(_connection, customer)
    _result
  }

  /**
   * The whole list is inserted in one transaction, so one aborting row, such as a duplicate id,
   * throws and none of the list is kept.
   */
  public override suspend fun insertCustomers(customers: List<Customer>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomer.insert(_connection, customers)
  }

  /**
   * handle returns the number of rows changed, which is discarded here. An id that matches no row
   * leaves the table as it was and does not throw.
   */
  public override suspend fun updateCustomer(customer: Customer): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCustomer.handle(_connection, customer)
  }

  /**
   * Deletes by id only, inside a write transaction.
   */
  public override suspend fun deleteCustomer(customer: Customer): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCustomer.handle(_connection, customer)
  }

  /**
   * Runs a plain DELETE of every row inside a write transaction. Flows on the customers table then
   * emit empty results.
   */
  public override suspend fun deleteAllCustomers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM customers"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step() executes the DELETE; it returns no rows, so the result is not read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every Customer field is a Long or String that the statement
   * binds directly, so no type converter is needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
