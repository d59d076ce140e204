/*
 * Implements InstallmentContractDao on one RoomDatabase, storing contracts in
 * installment_contracts and their monthly rows in contract_monthly_installments. Writes go through
 * insert, update and delete adapters built once in init, which bind entity fields by position into
 * fixed SQL. Reads prepare SQL on a connection, look up column indexes once, then copy each row
 * into a model object. Queries that return Flow are run through createFlow and run again whenever
 * one of their listed tables changes, while suspend queries run once through performSuspending.
 * The contracts-with-customer query reads its rows twice, batch-loading customers and installments
 * in between through the two private fetch helpers.
 */
package com.example.data.local

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressions cover the casts and the underscore-prefixed local names used throughout the
 * class.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class InstallmentContractDao_Impl(
  __db: RoomDatabase,
) : InstallmentContractDao {
  /**
   * The shared database that every read and write in this class passes to performSuspending or
   * createFlow; it is assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every contract insert, so the INSERT text is created only
   * once.
   */
  private val __insertAdapterOfInstallmentContract: EntityInsertAdapter<InstallmentContract>

  /**
   * Used both for a single monthly installment and for a whole list of them.
   */
  private val __insertAdapterOfContractMonthlyInstallment:
      EntityInsertAdapter<ContractMonthlyInstallment>

  /**
   * Matches on the primary key alone, so only the entity's id matters when deleting.
   */
  private val __deleteAdapterOfInstallmentContract: EntityDeleteOrUpdateAdapter<InstallmentContract>

  /**
   * Writes every column of a contract, matching the row by the entity's own id.
   */
  private val __updateAdapterOfInstallmentContract: EntityDeleteOrUpdateAdapter<InstallmentContract>
  init {
    this.__db = __db
    this.__insertAdapterOfInstallmentContract = object : EntityInsertAdapter<InstallmentContract>()
        {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid; any other id is
      // stored as given. With OR ABORT, an id that already exists makes the statement fail and
      // throw instead of replacing the row. For example, an entity with id 0 gets the next free
      // rowid, while one with id 5 fails if row 5 already exists.
      protected override fun createQuery(): String = """
        |INSERT OR ABORT INTO `installment_contracts` (`id`,`totalAmount`,`installmentsCount`,`monthlyInstallmentAmount`,`startDate`,`customerId`,`contractNumber`,`notes`,`createdAt`)
        | VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)
        |""".trimMargin()

      protected override fun bind(statement: SQLiteStatement, entity: InstallmentContract) {
        // Parameter positions 1 to 9 must follow the column order in createQuery exactly;
        // reordering either one without the other stores values in the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindDouble(2, entity.totalAmount)
        statement.bindLong(3, entity.installmentsCount.toLong())
        statement.bindDouble(4, entity.monthlyInstallmentAmount)
        statement.bindLong(5, entity.startDate)
        // customerId is optional, so a null value is written as SQL NULL rather than as a number.
        val _tmpCustomerId: Long? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpCustomerId)
        }
        // contractNumber and notes are bound as text with no null branch, so both are always
        // stored as text.
        statement.bindText(7, entity.contractNumber)
        statement.bindText(8, entity.notes)
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.__insertAdapterOfContractMonthlyInstallment = object :
        EntityInsertAdapter<ContractMonthlyInstallment>() {
      // Uses the same nullif rule as contracts: an id of 0 lets SQLite choose the rowid.
      protected override fun createQuery(): String = """
        |INSERT OR ABORT INTO `contract_monthly_installments` (`id`,`installmentContractId`,`installmentNumber`,`dueDate`,`amount`,`isPaid`,`paidDate`) VALUES (nullif(?, 0),?,?,?,?,?,?)
        |""".trimMargin()

      protected override fun bind(statement: SQLiteStatement,
          entity: ContractMonthlyInstallment) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.installmentContractId)
        statement.bindLong(3, entity.installmentNumber.toLong())
        statement.bindLong(4, entity.dueDate)
        statement.bindDouble(5, entity.amount)
        // The Boolean is stored as an integer, 1 for true and 0 for false. The readers below treat
        // any nonzero value as true.
        val _tmp: Int = if (entity.isPaid) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // paidDate stays NULL in the table until an installment has a payment date.
        val _tmpPaidDate: Long? = entity.paidDate
        if (_tmpPaidDate == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpPaidDate)
        }
      }
    }
    this.__deleteAdapterOfInstallmentContract = object :
        EntityDeleteOrUpdateAdapter<InstallmentContract>() {
      // A contract whose id matches no row deletes nothing and raises no error.
      protected override fun createQuery(): String =
          "DELETE FROM `installment_contracts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InstallmentContract) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfInstallmentContract = object :
        EntityDeleteOrUpdateAdapter<InstallmentContract>() {
      // Every column is rewritten, id included. Because parameter 10 (the WHERE id) is bound from
      // the same entity.id as parameter 1, the row keeps its id. OR ABORT makes a constraint
      // failure throw rather than being skipped.
      protected override fun createQuery(): String = """
        |UPDATE OR ABORT `installment_contracts` SET `id` = ?,`totalAmount` = ?,`installmentsCount` = ?,`monthlyInstallmentAmount` = ?,`startDate` = ?,`customerId` = ?,`contractNumber` = ?,`notes` = ?,`createdAt` = ? WHERE `id` = ?
        |""".trimMargin()

      protected override fun bind(statement: SQLiteStatement, entity: InstallmentContract) {
        statement.bindLong(1, entity.id)
        statement.bindDouble(2, entity.totalAmount)
        statement.bindLong(3, entity.installmentsCount.toLong())
        statement.bindDouble(4, entity.monthlyInstallmentAmount)
        statement.bindLong(5, entity.startDate)
        val _tmpCustomerId: Long? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpCustomerId)
        }
        statement.bindText(7, entity.contractNumber)
        statement.bindText(8, entity.notes)
        statement.bindLong(9, entity.createdAt)
        // This is the WHERE clause's id. It must equal parameter 1, or the UPDATE would move the
        // row to a different key.
        statement.bindLong(10, entity.id)
      }
    }
  }

  /**
   * Runs as a writable transaction: read-only is false and the transaction flag is true. The
   * result is the rowid returned by insertAndReturnId, which is the id SQLite assigned when the
   * entity's id was 0.
   */
  public override suspend fun insertInstallmentContract(contract: InstallmentContract): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfInstallmentContract.insertAndReturnId(_connection, contract)
    _result
  }

  /**
   * Inserts a single installment in its own write transaction and returns its rowid.
   */
  public override suspend fun insertMonthlyInstallment(item: ContractMonthlyInstallment): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfContractMonthlyInstallment.insertAndReturnId(_connection,
        item)
    _result
  }

  /**
   * The whole list is inserted in one transaction, so if one row fails, the exception propagates
   * out of the transaction and no row of the batch is kept. An empty list inserts nothing.
   */
  public override suspend fun insertMonthlyInstallments(items: List<ContractMonthlyInstallment>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContractMonthlyInstallment.insert(_connection, items)
  }

  /**
   * The delete adapter binds only contract.id. No other field of the passed object is checked
   * against the stored row.
   */
  public override suspend fun deleteInstallmentContract(contract: InstallmentContract): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfInstallmentContract.handle(_connection, contract)
  }

  /**
   * Replaces the whole row whose id equals contract.id; if no such row exists, nothing changes.
   */
  public override suspend fun updateInstallmentContract(contract: InstallmentContract): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInstallmentContract.handle(_connection, contract)
  }

  /**
   * The Flow runs the query again whenever installment_contracts is invalidated and emits the
   * whole list each time, with the latest startDate first.
   */
  public override fun getAllInstallmentContracts(): Flow<List<InstallmentContract>> {
    val _sql: String = "SELECT * FROM installment_contracts ORDER BY startDate DESC"
    return createFlow(__db, false, arrayOf("installment_contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the rows are read.
        // getColumnIndexOrThrow throws if a column is missing instead of reading the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt,
            "installmentsCount")
        val _columnIndexOfMonthlyInstallmentAmount: Int = getColumnIndexOrThrow(_stmt,
            "monthlyInstallmentAmount")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<InstallmentContract> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: InstallmentContract
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpInstallmentsCount: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentsCount)
          // The count is read as a Long and narrowed to Int; toInt keeps only the low 32 bits of a
          // value outside the Int range.
          _tmpInstallmentsCount = _tmp.toInt()
          val _tmpMonthlyInstallmentAmount: Double
          _tmpMonthlyInstallmentAmount = _stmt.getDouble(_columnIndexOfMonthlyInstallmentAmount)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          // The NULL check must come before getLong, because a NULL customerId has to become null
          // rather than a number.
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InstallmentContract(_tmpId,_tmpTotalAmount,_tmpInstallmentsCount,_tmpMonthlyInstallmentAmount,_tmpStartDate,_tmpCustomerId,_tmpContractNumber,_tmpNotes,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a missing column or a mapping error
        // throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * This Flow watches customers and contract_monthly_installments as well as
   * installment_contracts, so a change to a related customer or installment also causes a new
   * emission. The transaction flag is true, so the main query and both relation queries read the
   * same state of the database.
   */
  public override fun getAllInstallmentContractsWithCustomer():
      Flow<List<InstallmentContractWithCustomer>> {
    val _sql: String = "SELECT * FROM installment_contracts ORDER BY startDate DESC"
    return createFlow(__db, true, arrayOf("customers", "contract_monthly_installments",
        "installment_contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt,
            "installmentsCount")
        val _columnIndexOfMonthlyInstallmentAmount: Int = getColumnIndexOrThrow(_stmt,
            "monthlyInstallmentAmount")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Both maps are keyed by id. Each customer entry starts as null, and each contract entry
        // starts as an empty list; the fetch helpers then fill them in place.
        val _collectionCustomer: LongSparseArray<Customer?> = LongSparseArray<Customer?>()
        val _collectionInstallments: LongSparseArray<MutableList<ContractMonthlyInstallment>> =
            LongSparseArray<MutableList<ContractMonthlyInstallment>>()
        // The first pass only collects keys and builds no results. Reading the contracts comes
        // later, on the second pass.
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfCustomerId)
          }
          // Contracts without a customer add no key. Repeated ids collapse into one entry:
          // customerIds 7, 7 and 9 give the keys {7, 9}, so the customer query binds only two
          // values.
          if (_tmpKey != null) {
            _collectionCustomer.put(_tmpKey, null)
          }
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // The containsKey check keeps each contract's list unique, even if the same id were read
          // twice.
          if (!_collectionInstallments.containsKey(_tmpKey_1)) {
            _collectionInstallments.put(_tmpKey_1, mutableListOf())
          }
        }
        // reset() rewinds the statement so the second loop reads the same rows again from the
        // first one.
        _stmt.reset()
        // Both helpers must run between the two passes: after every key is collected, and before
        // any result is built from the maps.
        __fetchRelationshipCustomerAscomExampleDataModelCustomer(_connection, _collectionCustomer)
        __fetchRelationshipContractMonthlyInstallmentAscomExampleDataModelContractMonthlyInstallment(_connection, _collectionInstallments)
        val _result: MutableList<InstallmentContractWithCustomer> = mutableListOf()
        while (_stmt.step()) {
          val _item: InstallmentContractWithCustomer
          val _tmpContract: InstallmentContract
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpInstallmentsCount: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentsCount)
          _tmpInstallmentsCount = _tmp.toInt()
          val _tmpMonthlyInstallmentAmount: Double
          _tmpMonthlyInstallmentAmount = _stmt.getDouble(_columnIndexOfMonthlyInstallmentAmount)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpContract =
              InstallmentContract(_tmpId,_tmpTotalAmount,_tmpInstallmentsCount,_tmpMonthlyInstallmentAmount,_tmpStartDate,_tmpCustomerId,_tmpContractNumber,_tmpNotes,_tmpCreatedAt)
          // The customer is null when customerId is NULL. It is also null when no customers row
          // has that id, because that map entry keeps its placeholder null.
          val _tmpCustomer: Customer?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomer = null
          } else {
            val _tmpKey_2: Long = _stmt.getLong(_columnIndexOfCustomerId)
            _tmpCustomer = _collectionCustomer.get(_tmpKey_2)
          }
          val _tmpInstallmentsCollection: MutableList<ContractMonthlyInstallment>
          val _tmpKey_3: Long
          _tmpKey_3 = _stmt.getLong(_columnIndexOfId)
          // Every contract id was given a list in the first pass, so this lookup finds one. A
          // contract with no installments gets an empty list, not null.
          _tmpInstallmentsCollection = checkNotNull(_collectionInstallments.get(_tmpKey_3))
          // Each contract is paired with its customer and the mutable list that the installment
          // helper filled.
          _item = InstallmentContractWithCustomer(_tmpContract,_tmpCustomer,_tmpInstallmentsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows whose customerId equals the bound value are returned. Contracts with a NULL
   * customerId never match an equality test, so they never appear here.
   */
  public override fun getInstallmentContractsForCustomer(customerId: Long):
      Flow<List<InstallmentContract>> {
    val _sql: String = "SELECT * FROM installment_contracts WHERE customerId = ? ORDER BY startDate DESC"
    return createFlow(__db, false, arrayOf("installment_contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The customer id fills the query's only placeholder, at index 1.
        _stmt.bindLong(_argIndex, customerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt,
            "installmentsCount")
        val _columnIndexOfMonthlyInstallmentAmount: Int = getColumnIndexOrThrow(_stmt,
            "monthlyInstallmentAmount")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<InstallmentContract> = mutableListOf()
        while (_stmt.step()) {
          val _item: InstallmentContract
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpInstallmentsCount: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentsCount)
          _tmpInstallmentsCount = _tmp.toInt()
          val _tmpMonthlyInstallmentAmount: Double
          _tmpMonthlyInstallmentAmount = _stmt.getDouble(_columnIndexOfMonthlyInstallmentAmount)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InstallmentContract(_tmpId,_tmpTotalAmount,_tmpInstallmentsCount,_tmpMonthlyInstallmentAmount,_tmpStartDate,_tmpCustomerId,_tmpContractNumber,_tmpNotes,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This runs once rather than as a Flow. The flags make it read-only and outside a transaction.
   * It returns null when no contract has the given id.
   */
  public override suspend fun getInstallmentContractById(id: Long): InstallmentContract? {
    val _sql: String = "SELECT * FROM installment_contracts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfInstallmentsCount: Int = getColumnIndexOrThrow(_stmt,
            "installmentsCount")
        val _columnIndexOfMonthlyInstallmentAmount: Int = getColumnIndexOrThrow(_stmt,
            "monthlyInstallmentAmount")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfContractNumber: Int = getColumnIndexOrThrow(_stmt, "contractNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: InstallmentContract?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpInstallmentsCount: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentsCount)
          _tmpInstallmentsCount = _tmp.toInt()
          val _tmpMonthlyInstallmentAmount: Double
          _tmpMonthlyInstallmentAmount = _stmt.getDouble(_columnIndexOfMonthlyInstallmentAmount)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpContractNumber: String
          _tmpContractNumber = _stmt.getText(_columnIndexOfContractNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              InstallmentContract(_tmpId,_tmpTotalAmount,_tmpInstallmentsCount,_tmpMonthlyInstallmentAmount,_tmpStartDate,_tmpCustomerId,_tmpContractNumber,_tmpNotes,_tmpCreatedAt)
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
   * Rows are sorted by contract and then by installment number, so contract 1's installments #1
   * and #2 come before contract 2's #1. The Flow watches only contract_monthly_installments.
   */
  public override fun getAllMonthlyInstallments(): Flow<List<ContractMonthlyInstallment>> {
    val _sql: String =
        "SELECT * FROM contract_monthly_installments ORDER BY installmentContractId ASC, installmentNumber ASC"
    return createFlow(__db, false, arrayOf("contract_monthly_installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInstallmentContractId: Int = getColumnIndexOrThrow(_stmt,
            "installmentContractId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt,
            "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "isPaid")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _result: MutableList<ContractMonthlyInstallment> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContractMonthlyInstallment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInstallmentContractId: Long
          _tmpInstallmentContractId = _stmt.getLong(_columnIndexOfInstallmentContractId)
          val _tmpInstallmentNumber: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentNumber)
          _tmpInstallmentNumber = _tmp.toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpIsPaid: Boolean
          val _tmp_1: Int
          // Any nonzero stored value reads as paid: 1 gives true and 0 gives false.
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
          _tmpIsPaid = _tmp_1 != 0
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          _item =
              ContractMonthlyInstallment(_tmpId,_tmpInstallmentContractId,_tmpInstallmentNumber,_tmpDueDate,_tmpAmount,_tmpIsPaid,_tmpPaidDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A Flow of one contract's installments, ordered by installment number, that emits again
   * whenever contract_monthly_installments changes.
   */
  public override fun getMonthlyInstallmentsForContract(contractId: Long):
      Flow<List<ContractMonthlyInstallment>> {
    val _sql: String = "SELECT * FROM contract_monthly_installments WHERE installmentContractId = ? ORDER BY installmentNumber ASC"
    return createFlow(__db, false, arrayOf("contract_monthly_installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contractId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInstallmentContractId: Int = getColumnIndexOrThrow(_stmt,
            "installmentContractId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt,
            "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "isPaid")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _result: MutableList<ContractMonthlyInstallment> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContractMonthlyInstallment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInstallmentContractId: Long
          _tmpInstallmentContractId = _stmt.getLong(_columnIndexOfInstallmentContractId)
          val _tmpInstallmentNumber: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentNumber)
          _tmpInstallmentNumber = _tmp.toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpIsPaid: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
          _tmpIsPaid = _tmp_1 != 0
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          _item =
              ContractMonthlyInstallment(_tmpId,_tmpInstallmentContractId,_tmpInstallmentNumber,_tmpDueDate,_tmpAmount,_tmpIsPaid,_tmpPaidDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same SQL and row mapping as getMonthlyInstallmentsForContract, but runs once as a
   * read-only suspend call and returns a single list.
   */
  public override suspend fun getMonthlyInstallmentsForContractSync(contractId: Long):
      List<ContractMonthlyInstallment> {
    val _sql: String = "SELECT * FROM contract_monthly_installments WHERE installmentContractId = ? ORDER BY installmentNumber ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contractId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInstallmentContractId: Int = getColumnIndexOrThrow(_stmt,
            "installmentContractId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt,
            "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "isPaid")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _result: MutableList<ContractMonthlyInstallment> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContractMonthlyInstallment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInstallmentContractId: Long
          _tmpInstallmentContractId = _stmt.getLong(_columnIndexOfInstallmentContractId)
          val _tmpInstallmentNumber: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentNumber)
          _tmpInstallmentNumber = _tmp.toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpIsPaid: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
          _tmpIsPaid = _tmp_1 != 0
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          _item =
              ContractMonthlyInstallment(_tmpId,_tmpInstallmentContractId,_tmpInstallmentNumber,_tmpDueDate,_tmpAmount,_tmpIsPaid,_tmpPaidDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This statement deletes rows only from installment_contracts; deleteAllMonthlyInstallments
   * clears the installment table.
   */
  public override suspend fun deleteAllInstallmentContracts(): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM installment_contracts"
    // A DELETE finishes in a single step(). use closes the statement afterwards, even if step
    // throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Parameters are bound in the order of the placeholders: isPaid, then paidDate, then id. If no
   * row has the id, nothing changes and no error is raised. Passing false with a null paidDate
   * marks an installment unpaid and clears its date.
   */
  public override suspend fun updateMonthlyInstallmentStatus(
    id: Long,
    isPaid: Boolean,
    paidDate: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contract_monthly_installments SET isPaid = ?, paidDate = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Uses the same 1/0 encoding as the insert adapter, so readers decode it the same way.
      val _tmp: Int = if (isPaid) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      // A null paidDate is written as SQL NULL, which clears any date stored before.
      if (paidDate == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, paidDate)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes every installment of one contract in a single statement; a contract with no
   * installments deletes nothing.
   */
  public override suspend fun deleteMonthlyInstallmentsForContract(contractId: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contract_monthly_installments WHERE installmentContractId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, contractId)
      _stmt.step()
    }
  }

  /**
   * Empties contract_monthly_installments and leaves installment_contracts unchanged.
   */
  public override suspend fun deleteAllMonthlyInstallments(): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contract_monthly_installments"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Fills the customer map in place: on return, each key that matched a customers row maps to its
   * Customer, and every other key still maps to null.
   */
  private fun __fetchRelationshipCustomerAscomExampleDataModelCustomer(_connection: SQLiteConnection,
      _map: LongSparseArray<Customer?>) {
    // An empty map, meaning no contract had a customer, skips the query entirely.
    if (_map.isEmpty()) {
      return
    }
    // A map with more than 999 keys is split by recursiveFetchLongSparseArray into chunks of at
    // most 999 keys. Each chunk goes through this same method, so no single IN list binds more
    // than 999 values. For example, 2500 keys become three smaller queries.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipCustomerAscomExampleDataModelCustomer(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`fullName`,`phone`,`secondaryPhone`,`nationalId`,`address`,`job`,`guarantorName`,`guarantorPhone`,`guarantorNationalId`,`notes`,`createdAt` FROM `customers` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    // appendPlaceholders writes one ? for each key, separated by commas; for three keys the SQL
    // ends in IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in the map's index order at positions 1 to n, one for each placeholder
    // written above.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 when the column is absent. The early return then leaves every
      // entry null, and finally still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed positions can be used because the SELECT names its columns explicitly, in this same
      // order.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfFullName: Int = 1
      val _columnIndexOfPhone: Int = 2
      val _columnIndexOfSecondaryPhone: Int = 3
      val _columnIndexOfNationalId: Int = 4
      val _columnIndexOfAddress: Int = 5
      val _columnIndexOfJob: Int = 6
      val _columnIndexOfGuarantorName: Int = 7
      val _columnIndexOfGuarantorPhone: Int = 8
      val _columnIndexOfGuarantorNationalId: Int = 9
      val _columnIndexOfNotes: Int = 10
      val _columnIndexOfCreatedAt: Int = 11
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // Only keys that were asked for receive a Customer, so rows with other ids could never add
        // new map entries.
        if (_map.containsKey(_tmpKey)) {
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
          // put replaces the placeholder null for this key with the Customer built from the row.
          _map.put(_tmpKey, Customer(_tmpId,_tmpFullName,_tmpPhone,_tmpSecondaryPhone,_tmpNationalId,_tmpAddress,_tmpJob,_tmpGuarantorName,_tmpGuarantorPhone,_tmpGuarantorNationalId,_tmpNotes,_tmpCreatedAt))
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills each contract's empty list in place with its installments. A contract with no matching
   * rows keeps an empty list.
   */
  private fun __fetchRelationshipContractMonthlyInstallmentAscomExampleDataModelContractMonthlyInstallment(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<ContractMonthlyInstallment>>) {
    if (_map.isEmpty()) {
      return
    }
    // The true flag tells recursiveFetchLongSparseArray that the map values are collections while
    // it splits a map of more than 999 contract ids into chunks.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipContractMonthlyInstallmentAscomExampleDataModelContractMonthlyInstallment(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`installmentContractId`,`installmentNumber`,`dueDate`,`amount`,`isPaid`,`paidDate` FROM `contract_monthly_installments` WHERE `installmentContractId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Rows are grouped by installmentContractId; if that column is missing, every list is left
      // empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "installmentContractId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfInstallmentContractId: Int = 1
      val _columnIndexOfInstallmentNumber: Int = 2
      val _columnIndexOfDueDate: Int = 3
      val _columnIndexOfAmount: Int = 4
      val _columnIndexOfIsPaid: Int = 5
      val _columnIndexOfPaidDate: Int = 6
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // get returns the list created in the first pass. Rows whose contract id is not a key give
        // null and are skipped.
        val _tmpRelation: MutableList<ContractMonthlyInstallment>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: ContractMonthlyInstallment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInstallmentContractId: Long
          _tmpInstallmentContractId = _stmt.getLong(_columnIndexOfInstallmentContractId)
          val _tmpInstallmentNumber: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfInstallmentNumber)
          _tmpInstallmentNumber = _tmp.toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpIsPaid: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
          _tmpIsPaid = _tmp_1 != 0
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          _item_1 =
              ContractMonthlyInstallment(_tmpId,_tmpInstallmentContractId,_tmpInstallmentNumber,_tmpDueDate,_tmpAmount,_tmpIsPaid,_tmpPaidDate)
          // The installment query has no ORDER BY, so the order inside each list is whatever order
          // SQLite returns the rows in.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list, so this DAO declares no type-converter classes.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
