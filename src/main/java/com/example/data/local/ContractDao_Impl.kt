/*
 * Maps rows of the contracts table to Contract objects and back through the RoomDatabase given at
 * construction. Writes go through three entity adapters, each inside performSuspending with a
 * write transaction, so callers suspend instead of blocking. Reads either run once through
 * performSuspending in read-only mode, or are wrapped by createFlow, which reruns the query and
 * emits a fresh list whenever Room sees the contracts table change, including after the writes
 * here. Every read prepares its SQL on the connection it is handed, binds parameters from index 1,
 * resolves all 23 column indexes by name, walks the rows and closes the statement in a finally
 * block.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Contract
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * LocalVariableName silences naming warnings for the underscore-prefixed names used throughout the
 * class; the annotation changes no runtime behaviour. The class holds no mutable state of its own
 * beyond the database reference and three adapters, so one instance can serve all callers.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ContractDao_Impl(
  private val __db: RoomDatabase,
) : ContractDao {
  /**
   * Created once per DAO instance and shared by insertContract and insertContracts. How a
   * Contract's fields are bound, and what happens on a key conflict, is decided inside
   * ContractInsertAdapter.
   */
  private val __insertAdapterOfContract: EntityInsertAdapter<Contract> = ContractInsertAdapter()

  /**
   * handle returns the number of rows it affected, which deleteContract discards, so a caller
   * cannot tell whether any row was actually removed.
   */
  private val __deleteAdapterOfContract: EntityDeleteOrUpdateAdapter<Contract> = ContractDeleteAdapter()

  /**
   * As with deletes, updateContract drops the affected-row count from handle, so updating a
   * Contract whose row no longer exists reports no error to the caller.
   */
  private val __updateAdapterOfContract: EntityDeleteOrUpdateAdapter<Contract> = ContractUpdateAdapter()

  /**
   * The false and true arguments mean a writable connection and a transaction, so the insert
   * commits before the caller resumes and any exception from the adapter rolls it back. The Long
   * comes straight from insertAndReturnId.
   */
  public override suspend fun insertContract(contract: Contract): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfContract.insertAndReturnId(_connection, contract)
    // The lambda's value becomes the value of performSuspending, and so the value of this suspend
    // call.
    _result
  }

  /**
   * The whole list is written in one transaction, so if one row's insert throws, the rows already
   * written in this call roll back too. An empty list commits a transaction that writes nothing.
   * Unlike insertContract, no row ids are returned.
   */
  public override suspend fun insertContracts(contracts: List<Contract>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContract.insert(_connection, contracts)
  }

  /**
   * Each call is its own transaction; deleting several contracts with repeated calls commits them
   * one by one, and a failure partway leaves the earlier deletes in place.
   */
  public override suspend fun deleteContract(contract: Contract): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfContract.handle(_connection, contract)
  }

  /**
   * Each call commits on its own, so when two callers update the same Contract at nearly the same
   * time, the stored row ends up with whichever commit came last.
   */
  public override suspend fun updateContract(contract: Contract): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfContract.handle(_connection, contract)
  }

  /**
   * Returns a cold Flow: nothing is queried until it is collected, each collector gets its own run
   * of the query, and the block below runs again, with a newly prepared statement, every time the
   * contracts table is invalidated.
   */
  public override fun getAllContracts(): Flow<List<Contract>> {
    // Sorts newest createdAt first, e.g. rows with createdAt 100, 300 and 200 come out as 300,
    // 200, 100. Rows that share a createdAt value have no defined order relative to each other.
    val _sql: String = "SELECT * FROM contracts ORDER BY createdAt DESC"
    // false means no transaction around the read. arrayOf("contracts") is the full set of tables
    // watched for changes; if this query ever joins another table, that table must be listed here
    // too, or changes to it will not trigger a new emission.
    return createFlow(__db, false, arrayOf("contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a getter throws
      // partway through the rows.
      try {
        // Columns are found by name, not by position, so SELECT * keeps reading correctly if the
        // table's column order changes. A renamed or dropped column makes getColumnIndexOrThrow
        // throw here, before any row is read, instead of silently reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductCategory: Int = getColumnIndexOrThrow(_stmt, "productCategory")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfDownPayment: Int = getColumnIndexOrThrow(_stmt, "downPayment")
        val _columnIndexOfProfitRate: Int = getColumnIndexOrThrow(_stmt, "profitRate")
        val _columnIndexOfProfitType: Int = getColumnIndexOrThrow(_stmt, "profitType")
        val _columnIndexOfProfitAmount: Int = getColumnIndexOrThrow(_stmt, "profitAmount")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt, "installmentsCount")
        val _columnIndexOfInstallmentInterval: Int = getColumnIndexOrThrow(_stmt, "installmentInterval")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfFirstInstallmentDate: Int = getColumnIndexOrThrow(_stmt, "firstInstallmentDate")
        val _columnIndexOfLateFeeRule: Int = getColumnIndexOrThrow(_stmt, "lateFeeRule")
        val _columnIndexOfLateFeeAmount: Int = getColumnIndexOrThrow(_stmt, "lateFeeAmount")
        val _columnIndexOfGracePeriodDays: Int = getColumnIndexOrThrow(_stmt, "gracePeriodDays")
        val _columnIndexOfContractNotes: Int = getColumnIndexOrThrow(_stmt, "contractNotes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // If the table is empty the loop below never runs and the Flow emits an empty list, not
        // null.
        val _result: MutableList<Contract> = mutableListOf()
        // step advances one row per call and returns false after the last one, so each pass of the
        // loop builds exactly one Contract from the current row.
        while (_stmt.step()) {
          val _item: Contract
          val _tmpId: Long
          // Indexes were resolved once above the loop, so each row costs only the getter calls and
          // no further name lookups.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpProductCategory: String
          _tmpProductCategory = _stmt.getText(_columnIndexOfProductCategory)
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpCashPrice: Double
          // getDouble converts whatever SQLite stored; an amount held as the integer 500 comes
          // back as 500.0.
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpDownPayment: Double
          _tmpDownPayment = _stmt.getDouble(_columnIndexOfDownPayment)
          val _tmpProfitRate: Double
          _tmpProfitRate = _stmt.getDouble(_columnIndexOfProfitRate)
          val _tmpProfitType: String
          _tmpProfitType = _stmt.getText(_columnIndexOfProfitType)
          val _tmpProfitAmount: Double
          _tmpProfitAmount = _stmt.getDouble(_columnIndexOfProfitAmount)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpInstallmentsCount: Int
          // SQLite hands back 64 bits and toInt keeps only the low 32, so a stored 4294967297
          // would become 1 rather than raise an error.
          _tmpInstallmentsCount = _stmt.getLong(_columnIndexOfInstallmentsCount).toInt()
          val _tmpInstallmentInterval: String
          _tmpInstallmentInterval = _stmt.getText(_columnIndexOfInstallmentInterval)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFirstInstallmentDate: Long
          _tmpFirstInstallmentDate = _stmt.getLong(_columnIndexOfFirstInstallmentDate)
          val _tmpLateFeeRule: String
          _tmpLateFeeRule = _stmt.getText(_columnIndexOfLateFeeRule)
          val _tmpLateFeeAmount: Double
          _tmpLateFeeAmount = _stmt.getDouble(_columnIndexOfLateFeeAmount)
          val _tmpGracePeriodDays: Int
          // Same Long-to-Int narrowing as installmentsCount; values within Int range, such as a
          // grace period of 7, pass through unchanged.
          _tmpGracePeriodDays = _stmt.getLong(_columnIndexOfGracePeriodDays).toInt()
          val _tmpContractNotes: String
          _tmpContractNotes = _stmt.getText(_columnIndexOfContractNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional, so their order must match Contract's primary constructor
          // exactly. Several neighbouring parameters share a type, such as cashPrice, downPayment
          // and profitRate, all Double, so a reordering in Contract would still compile but would
          // store amounts in the wrong fields.
          _item = Contract(_tmpId,_tmpContractNumber,_tmpCustomerId,_tmpProductName,_tmpProductCategory,_tmpSerialOrImei,_tmpCashPrice,_tmpDownPayment,_tmpProfitRate,_tmpProfitType,_tmpProfitAmount,_tmpTotalAmount,_tmpRemainingAmount,_tmpInstallmentsCount,_tmpInstallmentInterval,_tmpStartDate,_tmpFirstInstallmentDate,_tmpLateFeeRule,_tmpLateFeeAmount,_tmpGracePeriodDays,_tmpContractNotes,_tmpStatus,_tmpCreatedAt)
          // Rows are appended in the order step returns them, which keeps the ORDER BY order in
          // the emitted list.
          _result.add(_item)
        }
        // The list is the block's value and is what createFlow emits. It holds only Kotlin values
        // already read from the row, so closing the statement afterwards does not affect it.
        _result
      } finally {
        // Closing here releases the statement after every run; each later re-emission prepares its
        // own statement.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping and order as getAllContracts, restricted to one customer. Invalidation is per
   * table, so a change to any customer's contract reruns this query too, even when this customer's
   * rows are unchanged.
   */
  public override fun getContractsForCustomer(customerId: Long): Flow<List<Contract>> {
    // A customerId with no contracts yields an empty list rather than an error.
    val _sql: String = "SELECT * FROM contracts WHERE customerId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter positions start at 1, and this query has only the one placeholder.
        var _argIndex: Int = 1
        // customerId is bound as a value rather than spliced into the SQL text, so the same SQL
        // string serves every customer.
        _stmt.bindLong(_argIndex, customerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductCategory: Int = getColumnIndexOrThrow(_stmt, "productCategory")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfDownPayment: Int = getColumnIndexOrThrow(_stmt, "downPayment")
        val _columnIndexOfProfitRate: Int = getColumnIndexOrThrow(_stmt, "profitRate")
        val _columnIndexOfProfitType: Int = getColumnIndexOrThrow(_stmt, "profitType")
        val _columnIndexOfProfitAmount: Int = getColumnIndexOrThrow(_stmt, "profitAmount")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt, "installmentsCount")
        val _columnIndexOfInstallmentInterval: Int = getColumnIndexOrThrow(_stmt, "installmentInterval")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfFirstInstallmentDate: Int = getColumnIndexOrThrow(_stmt, "firstInstallmentDate")
        val _columnIndexOfLateFeeRule: Int = getColumnIndexOrThrow(_stmt, "lateFeeRule")
        val _columnIndexOfLateFeeAmount: Int = getColumnIndexOrThrow(_stmt, "lateFeeAmount")
        val _columnIndexOfGracePeriodDays: Int = getColumnIndexOrThrow(_stmt, "gracePeriodDays")
        val _columnIndexOfContractNotes: Int = getColumnIndexOrThrow(_stmt, "contractNotes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Contract> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contract
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpCustomerId: Long
          // Because of the WHERE clause, this value always equals the customerId that was bound
          // above.
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpProductCategory: String
          _tmpProductCategory = _stmt.getText(_columnIndexOfProductCategory)
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpCashPrice: Double
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpDownPayment: Double
          _tmpDownPayment = _stmt.getDouble(_columnIndexOfDownPayment)
          val _tmpProfitRate: Double
          _tmpProfitRate = _stmt.getDouble(_columnIndexOfProfitRate)
          val _tmpProfitType: String
          _tmpProfitType = _stmt.getText(_columnIndexOfProfitType)
          val _tmpProfitAmount: Double
          _tmpProfitAmount = _stmt.getDouble(_columnIndexOfProfitAmount)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpInstallmentsCount: Int
          _tmpInstallmentsCount = _stmt.getLong(_columnIndexOfInstallmentsCount).toInt()
          val _tmpInstallmentInterval: String
          _tmpInstallmentInterval = _stmt.getText(_columnIndexOfInstallmentInterval)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFirstInstallmentDate: Long
          _tmpFirstInstallmentDate = _stmt.getLong(_columnIndexOfFirstInstallmentDate)
          val _tmpLateFeeRule: String
          _tmpLateFeeRule = _stmt.getText(_columnIndexOfLateFeeRule)
          val _tmpLateFeeAmount: Double
          _tmpLateFeeAmount = _stmt.getDouble(_columnIndexOfLateFeeAmount)
          val _tmpGracePeriodDays: Int
          _tmpGracePeriodDays = _stmt.getLong(_columnIndexOfGracePeriodDays).toInt()
          val _tmpContractNotes: String
          _tmpContractNotes = _stmt.getText(_columnIndexOfContractNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Contract(_tmpId,_tmpContractNumber,_tmpCustomerId,_tmpProductName,_tmpProductCategory,_tmpSerialOrImei,_tmpCashPrice,_tmpDownPayment,_tmpProfitRate,_tmpProfitType,_tmpProfitAmount,_tmpTotalAmount,_tmpRemainingAmount,_tmpInstallmentsCount,_tmpInstallmentInterval,_tmpStartDate,_tmpFirstInstallmentDate,_tmpLateFeeRule,_tmpLateFeeAmount,_tmpGracePeriodDays,_tmpContractNotes,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot suspend read rather than a Flow: it returns the matching Contract at the moment of
   * the call, or null when no row has that id, and does not re-emit on later changes.
   */
  public override suspend fun getContractById(id: Long): Contract? {
    // LIMIT 1 caps the result at one row, so step is called at most once below.
    val _sql: String = "SELECT * FROM contracts WHERE id = ? LIMIT 1"
    // true and false mean a read-only connection with no transaction; a single SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound at position 1, which is the only placeholder in the SQL.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductCategory: Int = getColumnIndexOrThrow(_stmt, "productCategory")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfDownPayment: Int = getColumnIndexOrThrow(_stmt, "downPayment")
        val _columnIndexOfProfitRate: Int = getColumnIndexOrThrow(_stmt, "profitRate")
        val _columnIndexOfProfitType: Int = getColumnIndexOrThrow(_stmt, "profitType")
        val _columnIndexOfProfitAmount: Int = getColumnIndexOrThrow(_stmt, "profitAmount")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt, "installmentsCount")
        val _columnIndexOfInstallmentInterval: Int = getColumnIndexOrThrow(_stmt, "installmentInterval")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfFirstInstallmentDate: Int = getColumnIndexOrThrow(_stmt, "firstInstallmentDate")
        val _columnIndexOfLateFeeRule: Int = getColumnIndexOrThrow(_stmt, "lateFeeRule")
        val _columnIndexOfLateFeeAmount: Int = getColumnIndexOrThrow(_stmt, "lateFeeAmount")
        val _columnIndexOfGracePeriodDays: Int = getColumnIndexOrThrow(_stmt, "gracePeriodDays")
        val _columnIndexOfContractNotes: Int = getColumnIndexOrThrow(_stmt, "contractNotes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Declared without a value; each branch of the if below assigns it exactly once, and
        // Kotlin's definite-assignment check enforces that.
        val _result: Contract?
        if (_stmt.step()) {
          // Reached only when step found a row.
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpProductCategory: String
          _tmpProductCategory = _stmt.getText(_columnIndexOfProductCategory)
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpCashPrice: Double
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpDownPayment: Double
          _tmpDownPayment = _stmt.getDouble(_columnIndexOfDownPayment)
          val _tmpProfitRate: Double
          _tmpProfitRate = _stmt.getDouble(_columnIndexOfProfitRate)
          val _tmpProfitType: String
          _tmpProfitType = _stmt.getText(_columnIndexOfProfitType)
          val _tmpProfitAmount: Double
          _tmpProfitAmount = _stmt.getDouble(_columnIndexOfProfitAmount)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpInstallmentsCount: Int
          _tmpInstallmentsCount = _stmt.getLong(_columnIndexOfInstallmentsCount).toInt()
          val _tmpInstallmentInterval: String
          _tmpInstallmentInterval = _stmt.getText(_columnIndexOfInstallmentInterval)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFirstInstallmentDate: Long
          _tmpFirstInstallmentDate = _stmt.getLong(_columnIndexOfFirstInstallmentDate)
          val _tmpLateFeeRule: String
          _tmpLateFeeRule = _stmt.getText(_columnIndexOfLateFeeRule)
          val _tmpLateFeeAmount: Double
          _tmpLateFeeAmount = _stmt.getDouble(_columnIndexOfLateFeeAmount)
          val _tmpGracePeriodDays: Int
          _tmpGracePeriodDays = _stmt.getLong(_columnIndexOfGracePeriodDays).toInt()
          val _tmpContractNotes: String
          _tmpContractNotes = _stmt.getText(_columnIndexOfContractNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Built from the single row, with the same constructor order as the list queries.
          _result = Contract(_tmpId,_tmpContractNumber,_tmpCustomerId,_tmpProductName,_tmpProductCategory,_tmpSerialOrImei,_tmpCashPrice,_tmpDownPayment,_tmpProfitRate,_tmpProfitType,_tmpProfitAmount,_tmpTotalAmount,_tmpRemainingAmount,_tmpInstallmentsCount,_tmpInstallmentInterval,_tmpStartDate,_tmpFirstInstallmentDate,_tmpLateFeeRule,_tmpLateFeeAmount,_tmpGracePeriodDays,_tmpContractNotes,_tmpStatus,_tmpCreatedAt)
        } else {
          // No row has that id, for example after deleteContract removed it, so the caller gets
          // null instead of an exception.
          _result = null
        }
        // The Contract or null becomes the return value of performSuspending and of this method.
        _result
      } finally {
        // Closed on both paths, whether a row was found or not.
        _stmt.close()
      }
    }
  }

  /**
   * The status is a literal in the SQL, and = compares with SQLite's default case-sensitive
   * collation, so a row stored with 'active' in lower case is not returned.
   */
  public override fun getActiveContracts(): Flow<List<Contract>> {
    // There is no ORDER BY, so rows come back in whatever order SQLite's plan produces, which need
    // not match the createdAt order of the other list queries.
    val _sql: String = "SELECT * FROM contracts WHERE status = 'ACTIVE'"
    // When a contract's status changes away from ACTIVE, the table invalidation reruns this query
    // and the next emission no longer includes that contract.
    return createFlow(__db, false, arrayOf("contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductCategory: Int = getColumnIndexOrThrow(_stmt, "productCategory")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfDownPayment: Int = getColumnIndexOrThrow(_stmt, "downPayment")
        val _columnIndexOfProfitRate: Int = getColumnIndexOrThrow(_stmt, "profitRate")
        val _columnIndexOfProfitType: Int = getColumnIndexOrThrow(_stmt, "profitType")
        val _columnIndexOfProfitAmount: Int = getColumnIndexOrThrow(_stmt, "profitAmount")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt, "installmentsCount")
        val _columnIndexOfInstallmentInterval: Int = getColumnIndexOrThrow(_stmt, "installmentInterval")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfFirstInstallmentDate: Int = getColumnIndexOrThrow(_stmt, "firstInstallmentDate")
        val _columnIndexOfLateFeeRule: Int = getColumnIndexOrThrow(_stmt, "lateFeeRule")
        val _columnIndexOfLateFeeAmount: Int = getColumnIndexOrThrow(_stmt, "lateFeeAmount")
        val _columnIndexOfGracePeriodDays: Int = getColumnIndexOrThrow(_stmt, "gracePeriodDays")
        val _columnIndexOfContractNotes: Int = getColumnIndexOrThrow(_stmt, "contractNotes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Contract> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contract
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpProductCategory: String
          _tmpProductCategory = _stmt.getText(_columnIndexOfProductCategory)
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpCashPrice: Double
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpDownPayment: Double
          _tmpDownPayment = _stmt.getDouble(_columnIndexOfDownPayment)
          val _tmpProfitRate: Double
          _tmpProfitRate = _stmt.getDouble(_columnIndexOfProfitRate)
          val _tmpProfitType: String
          _tmpProfitType = _stmt.getText(_columnIndexOfProfitType)
          val _tmpProfitAmount: Double
          _tmpProfitAmount = _stmt.getDouble(_columnIndexOfProfitAmount)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpInstallmentsCount: Int
          _tmpInstallmentsCount = _stmt.getLong(_columnIndexOfInstallmentsCount).toInt()
          val _tmpInstallmentInterval: String
          _tmpInstallmentInterval = _stmt.getText(_columnIndexOfInstallmentInterval)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFirstInstallmentDate: Long
          _tmpFirstInstallmentDate = _stmt.getLong(_columnIndexOfFirstInstallmentDate)
          val _tmpLateFeeRule: String
          _tmpLateFeeRule = _stmt.getText(_columnIndexOfLateFeeRule)
          val _tmpLateFeeAmount: Double
          _tmpLateFeeAmount = _stmt.getDouble(_columnIndexOfLateFeeAmount)
          val _tmpGracePeriodDays: Int
          _tmpGracePeriodDays = _stmt.getLong(_columnIndexOfGracePeriodDays).toInt()
          val _tmpContractNotes: String
          _tmpContractNotes = _stmt.getText(_columnIndexOfContractNotes)
          val _tmpStatus: String
          // Given the WHERE clause, every Contract in this list carries the status ACTIVE.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Contract(_tmpId,_tmpContractNumber,_tmpCustomerId,_tmpProductName,_tmpProductCategory,_tmpSerialOrImei,_tmpCashPrice,_tmpDownPayment,_tmpProfitRate,_tmpProfitType,_tmpProfitAmount,_tmpTotalAmount,_tmpRemainingAmount,_tmpInstallmentsCount,_tmpInstallmentInterval,_tmpStartDate,_tmpFirstInstallmentDate,_tmpLateFeeRule,_tmpLateFeeAmount,_tmpGracePeriodDays,_tmpContractNotes,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches query as a substring of contractNumber, productName or serialOrImei; a row that
   * matches in more than one column still appears once. SQLite's LIKE ignores case only for ASCII
   * letters by default, so "abc" matches "ABC-1", while non-ASCII letters must match case exactly.
   */
  public override fun searchContracts(query: String): Flow<List<Contract>> {
    // trimMargin strips each line up to its bar, and the leftover blank lines and spaces are
    // ignored by SQLite. The % signs are added in SQL, so the caller passes plain text. An empty
    // query builds the pattern %% and matches every non-NULL value, which returns all contracts. A
    // % or _ typed by the user acts as a wildcard, so "A_1" matches "AB1".
    val _sql: String = """
        |
        |        SELECT * FROM contracts 
        |        WHERE contractNumber LIKE '%' || ? || '%' 
        |           OR productName LIKE '%' || ? || '%' 
        |           OR serialOrImei LIKE '%' || ? || '%'
        |        ORDER BY createdAt DESC
        |    
        """.trimMargin()
    // Watches only the contracts table, just like the other list queries.
    return createFlow(__db, false, arrayOf("contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each of the three placeholders needs its own bind, even though all three get the same
        // text. Adding a fourth searched column needs a fourth placeholder and a bind at index 4.
        // An unbound parameter is NULL, which makes that LIKE evaluate to NULL, so that column
        // would never match.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductCategory: Int = getColumnIndexOrThrow(_stmt, "productCategory")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfDownPayment: Int = getColumnIndexOrThrow(_stmt, "downPayment")
        val _columnIndexOfProfitRate: Int = getColumnIndexOrThrow(_stmt, "profitRate")
        val _columnIndexOfProfitType: Int = getColumnIndexOrThrow(_stmt, "profitType")
        val _columnIndexOfProfitAmount: Int = getColumnIndexOrThrow(_stmt, "profitAmount")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt, "installmentsCount")
        val _columnIndexOfInstallmentInterval: Int = getColumnIndexOrThrow(_stmt, "installmentInterval")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfFirstInstallmentDate: Int = getColumnIndexOrThrow(_stmt, "firstInstallmentDate")
        val _columnIndexOfLateFeeRule: Int = getColumnIndexOrThrow(_stmt, "lateFeeRule")
        val _columnIndexOfLateFeeAmount: Int = getColumnIndexOrThrow(_stmt, "lateFeeAmount")
        val _columnIndexOfGracePeriodDays: Int = getColumnIndexOrThrow(_stmt, "gracePeriodDays")
        val _columnIndexOfContractNotes: Int = getColumnIndexOrThrow(_stmt, "contractNotes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Contract> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contract
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractNumber: String
          // contractNumber is one of the three columns the pattern was matched against, so for a
          // returned row the query may appear here, in productName, or in serialOrImei.
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpProductCategory: String
          _tmpProductCategory = _stmt.getText(_columnIndexOfProductCategory)
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpCashPrice: Double
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpDownPayment: Double
          _tmpDownPayment = _stmt.getDouble(_columnIndexOfDownPayment)
          val _tmpProfitRate: Double
          _tmpProfitRate = _stmt.getDouble(_columnIndexOfProfitRate)
          val _tmpProfitType: String
          _tmpProfitType = _stmt.getText(_columnIndexOfProfitType)
          val _tmpProfitAmount: Double
          _tmpProfitAmount = _stmt.getDouble(_columnIndexOfProfitAmount)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpInstallmentsCount: Int
          _tmpInstallmentsCount = _stmt.getLong(_columnIndexOfInstallmentsCount).toInt()
          val _tmpInstallmentInterval: String
          _tmpInstallmentInterval = _stmt.getText(_columnIndexOfInstallmentInterval)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFirstInstallmentDate: Long
          _tmpFirstInstallmentDate = _stmt.getLong(_columnIndexOfFirstInstallmentDate)
          val _tmpLateFeeRule: String
          _tmpLateFeeRule = _stmt.getText(_columnIndexOfLateFeeRule)
          val _tmpLateFeeAmount: Double
          _tmpLateFeeAmount = _stmt.getDouble(_columnIndexOfLateFeeAmount)
          val _tmpGracePeriodDays: Int
          _tmpGracePeriodDays = _stmt.getLong(_columnIndexOfGracePeriodDays).toInt()
          val _tmpContractNotes: String
          _tmpContractNotes = _stmt.getText(_columnIndexOfContractNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Contract(_tmpId,_tmpContractNumber,_tmpCustomerId,_tmpProductName,_tmpProductCategory,_tmpSerialOrImei,_tmpCashPrice,_tmpDownPayment,_tmpProfitRate,_tmpProfitType,_tmpProfitAmount,_tmpTotalAmount,_tmpRemainingAmount,_tmpInstallmentsCount,_tmpInstallmentInterval,_tmpStartDate,_tmpFirstInstallmentDate,_tmpLateFeeRule,_tmpLateFeeAmount,_tmpGracePeriodDays,_tmpContractNotes,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A DELETE with no WHERE clause removes every row in one write transaction. Any collector of the
   * Flows above then re-emits, and the list queries yield empty lists.
   */
  public override suspend fun deleteAllContracts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contracts"
    // The statement is prepared inside the transaction, on the connection performSuspending
    // supplied.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step runs the whole DELETE. Its return value, and the number of rows removed, are
      // not used, so the method returns Unit whether the table held rows or not.
      _stmt.step()
    } finally {
      // Closed even if the DELETE throws, after which the transaction rolls back and no rows are
      // removed.
      _stmt.close()
    }
  }

  /**
   * Room reads this companion to learn which type converters the DAO depends on.
   */
  public companion object {
    /**
     * Every column maps directly to a Long, Int, Double or String, so no TypeConverter class has
     * to be registered on the database for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
