/*
 * Implements InstallmentDao on a Room database, turning Installment objects into rows of the
 * installments table and back. Writes go through three statement adapters built once in init
 * (insert, delete by id, and full-row update), and each write runs inside performSuspending as a
 * write transaction. The two bulk deletes prepare their own SQL. Reads either return one row once,
 * or return a Flow from createFlow that re-runs its query whenever the installments table changes,
 * so observers get a fresh list after any write made here. Every read finds column indexes by name
 * and copies twelve columns into the Installment constructor; paidDate is the only nullable
 * column.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Installment
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds no mutable state. The database and the three adapters are fixed at construction, and every
 * method borrows a connection from the database only for the length of one call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class InstallmentDao_Impl(
  __db: RoomDatabase,
) : InstallmentDao {
  /**
   * The database that every method passes to performSuspending or createFlow. It is the source of
   * connections, transactions and table-change notifications.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT used by both insert methods. It is reused for every call instead
   * of being rebuilt each time.
   */
  private val __insertAdapterOfInstallment: EntityInsertAdapter<Installment>

  /**
   * Matches rows only on id, so every other field of the entity passed to deleteInstallment is
   * ignored.
   */
  private val __deleteAdapterOfInstallment: EntityDeleteOrUpdateAdapter<Installment>

  /**
   * Rewrites every column of the row whose id matches the entity. It is shared by the single and
   * the list update.
   */
  private val __updateAdapterOfInstallment: EntityDeleteOrUpdateAdapter<Installment>
  /**
   * The adapters only hold SQL text and bind logic. Nothing touches the database until a method
   * hands an adapter a connection, so building them here does no I/O.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfInstallment = object : EntityInsertAdapter<Installment>() {
      // nullif(?, 0) stores NULL instead of an id of 0, so 0 acts as "no id yet": id 0 is sent as
      // NULL, while id 5 is sent as 5. OR ABORT makes a constraint conflict, such as an existing
      // id, fail the statement with an exception instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `installments` (`id`,`contractId`,`customerId`,`installmentNumber`,`dueDate`,`originalAmount`,`paidAmount`,`remainingAmount`,`status`,`paidDate`,`lateDaysCount`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 12 must follow the column list in createQuery exactly. Swapping two bind
      // calls would silently store values in the wrong columns, because most share a type.
      protected override fun bind(statement: SQLiteStatement, entity: Installment) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.contractId)
        statement.bindLong(3, entity.customerId)
        // installmentNumber is an Int stored as a 64-bit integer. Readers narrow it back with
        // toInt, which is lossless for any value written from an Int.
        statement.bindLong(4, entity.installmentNumber.toLong())
        statement.bindLong(5, entity.dueDate)
        statement.bindDouble(6, entity.originalAmount)
        statement.bindDouble(7, entity.paidAmount)
        statement.bindDouble(8, entity.remainingAmount)
        statement.bindText(9, entity.status)
        // Copied to a local so the null check smart-casts. A null paidDate becomes SQL NULL rather
        // than 0, which is what the readers' isNull check relies on to return null again.
        val _tmpPaidDate: Long? = entity.paidDate
        if (_tmpPaidDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPaidDate)
        }
        statement.bindLong(11, entity.lateDaysCount.toLong())
        // notes and status are bound as non-null text, so an empty note is stored as an empty
        // string, not NULL.
        statement.bindText(12, entity.notes)
      }
    }
    // A delete adapter whose statement names only the key column.
    this.__deleteAdapterOfInstallment = object : EntityDeleteOrUpdateAdapter<Installment>() {
      protected override fun createQuery(): String = "DELETE FROM `installments` WHERE `id` = ?"

      // Only the id is bound. An entity whose id matches no row deletes nothing and raises no
      // error.
      protected override fun bind(statement: SQLiteStatement, entity: Installment) {
        statement.bindLong(1, entity.id)
      }
    }
    // An update adapter that writes every column from the entity.
    this.__updateAdapterOfInstallment = object : EntityDeleteOrUpdateAdapter<Installment>() {
      // SET `id` = ? receives the same id that the WHERE clause matches, so the key never changes
      // through this path. OR ABORT turns a constraint violation into an exception.
      protected override fun createQuery(): String = "UPDATE OR ABORT `installments` SET `id` = ?,`contractId` = ?,`customerId` = ?,`installmentNumber` = ?,`dueDate` = ?,`originalAmount` = ?,`paidAmount` = ?,`remainingAmount` = ?,`status` = ?,`paidDate` = ?,`lateDaysCount` = ?,`notes` = ? WHERE `id` = ?"

      // Positions 1 to 12 mirror the insert binding. Position 13 is the extra WHERE parameter.
      protected override fun bind(statement: SQLiteStatement, entity: Installment) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.contractId)
        statement.bindLong(3, entity.customerId)
        statement.bindLong(4, entity.installmentNumber.toLong())
        statement.bindLong(5, entity.dueDate)
        statement.bindDouble(6, entity.originalAmount)
        statement.bindDouble(7, entity.paidAmount)
        statement.bindDouble(8, entity.remainingAmount)
        statement.bindText(9, entity.status)
        val _tmpPaidDate: Long? = entity.paidDate
        if (_tmpPaidDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPaidDate)
        }
        statement.bindLong(11, entity.lateDaysCount.toLong())
        statement.bindText(12, entity.notes)
        // The WHERE key is the entity's own id. For an entity with id 7, both position 1 and
        // position 13 receive 7, so row 7 is overwritten in place.
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * The flags mean not read-only and in a transaction. insertAndReturnId gives back the row id
   * SQLite used, which is the newly assigned key when the entity's id was 0.
   */
  public override suspend fun insertInstallment(installment: Installment): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfInstallment.insertAndReturnId(_connection, installment)
    _result
  }

  /**
   * The whole list is inserted within one transaction. If any row aborts, the exception propagates
   * and the transaction is not committed, so none of the list is kept. Assigned ids are not
   * returned.
   */
  public override suspend fun insertInstallments(installments: List<Installment>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInstallment.insert(_connection, installments)
  }

  /**
   * The count of deleted rows that handle reports is not passed on, so callers cannot tell whether
   * a row existed.
   */
  public override suspend fun deleteInstallment(installment: Installment): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfInstallment.handle(_connection, installment)
  }

  /**
   * Matches the entity by id. If no row has that id, nothing changes and nothing is thrown.
   */
  public override suspend fun updateInstallment(installment: Installment): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInstallment.handle(_connection, installment)
  }

  /**
   * handleMultiple runs the same update statement once per entity inside one transaction. An empty
   * list changes nothing.
   */
  public override suspend fun updateInstallments(installments: List<Installment>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInstallment.handleMultiple(_connection, installments)
  }

  /**
   * Lists every installment, earliest due date first. Rows with equal dueDate have no defined
   * relative order.
   */
  public override fun getAllInstallments(): Flow<List<Installment>> {
    val _sql: String = "SELECT * FROM installments ORDER BY dueDate ASC"
    // false means the query is not wrapped in a transaction. The array names the table whose
    // changes trigger a re-run, so any insert, update or delete here causes a new emission.
    return createFlow(__db, false, arrayOf("installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because SELECT * fixes no column order in this code. A
        // column missing from the table makes this throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt, "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfOriginalAmount: Int = getColumnIndexOrThrow(_stmt, "originalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _columnIndexOfLateDaysCount: Int = getColumnIndexOrThrow(_stmt, "lateDaysCount")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // An empty table emits an empty list, never null.
        val _result: MutableList<Installment> = mutableListOf()
        // step advances one row and returns false after the last row, which ends the loop.
        while (_stmt.step()) {
          val _item: Installment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentNumber: Int
          // Read as a long, then narrowed to match the Int property.
          _tmpInstallmentNumber = _stmt.getLong(_columnIndexOfInstallmentNumber).toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpOriginalAmount: Double
          _tmpOriginalAmount = _stmt.getDouble(_columnIndexOfOriginalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Checked first because reading NULL as a long yields 0, which would turn an unpaid
          // installment into one paid at time 0.
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          val _tmpLateDaysCount: Int
          _tmpLateDaysCount = _stmt.getLong(_columnIndexOfLateDaysCount).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          // Arguments are positional and must follow the Installment constructor's parameter
          // order. Reordering the constructor would mis-assign same-typed fields without any
          // compile error.
          _item = Installment(_tmpId,_tmpContractId,_tmpCustomerId,_tmpInstallmentNumber,_tmpDueDate,_tmpOriginalAmount,_tmpPaidAmount,_tmpRemainingAmount,_tmpStatus,_tmpPaidDate,_tmpLateDaysCount,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one contract's installments ordered by installmentNumber, not by due date, so they
   * read in schedule sequence.
   */
  public override fun getInstallmentsForContract(contractId: Long): Flow<List<Installment>> {
    val _sql: String = "SELECT * FROM installments WHERE contractId = ? ORDER BY installmentNumber ASC"
    return createFlow(__db, false, arrayOf("installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the single placeholder at position 1. A contractId with no rows emits an empty
        // list.
        _stmt.bindLong(_argIndex, contractId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt, "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfOriginalAmount: Int = getColumnIndexOrThrow(_stmt, "originalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _columnIndexOfLateDaysCount: Int = getColumnIndexOrThrow(_stmt, "lateDaysCount")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // Row mapping is identical to getAllInstallments. Only the filter and the ordering differ.
        val _result: MutableList<Installment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentNumber: Int
          _tmpInstallmentNumber = _stmt.getLong(_columnIndexOfInstallmentNumber).toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpOriginalAmount: Double
          _tmpOriginalAmount = _stmt.getDouble(_columnIndexOfOriginalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          val _tmpLateDaysCount: Int
          _tmpLateDaysCount = _stmt.getLong(_columnIndexOfLateDaysCount).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = Installment(_tmpId,_tmpContractId,_tmpCustomerId,_tmpInstallmentNumber,_tmpDueDate,_tmpOriginalAmount,_tmpPaidAmount,_tmpRemainingAmount,_tmpStatus,_tmpPaidDate,_tmpLateDaysCount,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        // Released on every emission, including emissions that end in an exception.
        _stmt.close()
      }
    }
  }

  /**
   * Returns one customer's installments across all their contracts, interleaved by dueDate
   * ascending.
   */
  public override fun getInstallmentsForCustomer(customerId: Long): Flow<List<Installment>> {
    val _sql: String = "SELECT * FROM installments WHERE customerId = ? ORDER BY dueDate ASC"
    return createFlow(__db, false, arrayOf("installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds customerId to the only placeholder.
        _stmt.bindLong(_argIndex, customerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt, "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfOriginalAmount: Int = getColumnIndexOrThrow(_stmt, "originalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _columnIndexOfLateDaysCount: Int = getColumnIndexOrThrow(_stmt, "lateDaysCount")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // The list is rebuilt from scratch on each table change. It is never patched in place.
        val _result: MutableList<Installment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentNumber: Int
          _tmpInstallmentNumber = _stmt.getLong(_columnIndexOfInstallmentNumber).toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpOriginalAmount: Double
          _tmpOriginalAmount = _stmt.getDouble(_columnIndexOfOriginalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          val _tmpLateDaysCount: Int
          _tmpLateDaysCount = _stmt.getLong(_columnIndexOfLateDaysCount).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = Installment(_tmpId,_tmpContractId,_tmpCustomerId,_tmpInstallmentNumber,_tmpDueDate,_tmpOriginalAmount,_tmpPaidAmount,_tmpRemainingAmount,_tmpStatus,_tmpPaidDate,_tmpLateDaysCount,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot lookup, not a Flow, so later changes to the row are not seen. The flags mean
   * read-only and no transaction.
   */
  public override suspend fun getInstallmentById(id: Long): Installment? {
    // LIMIT 1 together with a single step means at most one row is ever mapped.
    val _sql: String = "SELECT * FROM installments WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt, "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfOriginalAmount: Int = getColumnIndexOrThrow(_stmt, "originalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _columnIndexOfLateDaysCount: Int = getColumnIndexOrThrow(_stmt, "lateDaysCount")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: Installment?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentNumber: Int
          _tmpInstallmentNumber = _stmt.getLong(_columnIndexOfInstallmentNumber).toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpOriginalAmount: Double
          _tmpOriginalAmount = _stmt.getDouble(_columnIndexOfOriginalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          val _tmpLateDaysCount: Int
          _tmpLateDaysCount = _stmt.getLong(_columnIndexOfLateDaysCount).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _result = Installment(_tmpId,_tmpContractId,_tmpCustomerId,_tmpInstallmentNumber,_tmpDueDate,_tmpOriginalAmount,_tmpPaidAmount,_tmpRemainingAmount,_tmpStatus,_tmpPaidDate,_tmpLateDaysCount,_tmpNotes)
        } else {
          // null is the only signal that no installment has this id. No exception is thrown.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * BETWEEN includes both ends: with startOfDay 100 and endOfDay 200, due dates of 100 and 200
   * both match. Rows with remainingAmount of 0 or less are left out. There is no ORDER BY, so
   * callers must not rely on row order.
   */
  public override fun getInstallmentsDueBetween(startOfDay: Long, endOfDay: Long): Flow<List<Installment>> {
    val _sql: String = "SELECT * FROM installments WHERE dueDate BETWEEN ? AND ? AND remainingAmount > 0"
    return createFlow(__db, false, arrayOf("installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // startOfDay fills the first placeholder, the lower bound of BETWEEN.
        _stmt.bindLong(_argIndex, startOfDay)
        _argIndex = 2
        // endOfDay fills the second placeholder. If it is smaller than startOfDay, BETWEEN matches
        // nothing and an empty list is emitted.
        _stmt.bindLong(_argIndex, endOfDay)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt, "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfOriginalAmount: Int = getColumnIndexOrThrow(_stmt, "originalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _columnIndexOfLateDaysCount: Int = getColumnIndexOrThrow(_stmt, "lateDaysCount")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // Mapping here is the same as in the other list queries. Only the WHERE clause differs.
        val _result: MutableList<Installment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentNumber: Int
          _tmpInstallmentNumber = _stmt.getLong(_columnIndexOfInstallmentNumber).toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpOriginalAmount: Double
          _tmpOriginalAmount = _stmt.getDouble(_columnIndexOfOriginalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          val _tmpLateDaysCount: Int
          _tmpLateDaysCount = _stmt.getLong(_columnIndexOfLateDaysCount).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = Installment(_tmpId,_tmpContractId,_tmpCustomerId,_tmpInstallmentNumber,_tmpDueDate,_tmpOriginalAmount,_tmpPaidAmount,_tmpRemainingAmount,_tmpStatus,_tmpPaidDate,_tmpLateDaysCount,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison with now is strict. With now of 1000, a row due at 999 with money still owed is
   * listed, but a row due at 1000 is not. The Flow re-runs on table changes only, not as time
   * passes, so a new now requires a new call.
   */
  public override fun getOverdueInstallments(now: Long): Flow<List<Installment>> {
    val _sql: String = "SELECT * FROM installments WHERE dueDate < ? AND remainingAmount > 0 ORDER BY dueDate ASC"
    return createFlow(__db, false, arrayOf("installments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is bound once when the Flow is created, and each re-run reuses this same value.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentNumber: Int = getColumnIndexOrThrow(_stmt, "installmentNumber")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfOriginalAmount: Int = getColumnIndexOrThrow(_stmt, "originalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfRemainingAmount: Int = getColumnIndexOrThrow(_stmt, "remainingAmount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPaidDate: Int = getColumnIndexOrThrow(_stmt, "paidDate")
        val _columnIndexOfLateDaysCount: Int = getColumnIndexOrThrow(_stmt, "lateDaysCount")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // The results are ordered oldest due date first, so the most overdue installment comes
        // first.
        val _result: MutableList<Installment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentNumber: Int
          _tmpInstallmentNumber = _stmt.getLong(_columnIndexOfInstallmentNumber).toInt()
          val _tmpDueDate: Long
          _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          val _tmpOriginalAmount: Double
          _tmpOriginalAmount = _stmt.getDouble(_columnIndexOfOriginalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpRemainingAmount: Double
          _tmpRemainingAmount = _stmt.getDouble(_columnIndexOfRemainingAmount)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPaidDate: Long?
          if (_stmt.isNull(_columnIndexOfPaidDate)) {
            _tmpPaidDate = null
          } else {
            _tmpPaidDate = _stmt.getLong(_columnIndexOfPaidDate)
          }
          val _tmpLateDaysCount: Int
          _tmpLateDaysCount = _stmt.getLong(_columnIndexOfLateDaysCount).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = Installment(_tmpId,_tmpContractId,_tmpCustomerId,_tmpInstallmentNumber,_tmpDueDate,_tmpOriginalAmount,_tmpPaidAmount,_tmpRemainingAmount,_tmpStatus,_tmpPaidDate,_tmpLateDaysCount,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every installment of one contract in a single statement inside a write transaction.
   * Open Flows on the table then re-run and drop those rows.
   */
  public override suspend fun deleteInstallmentsForContract(contractId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM installments WHERE contractId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // contractId is the only parameter. A contract with no installments deletes nothing and
      // raises no error.
      _stmt.bindLong(_argIndex, contractId)
      // A DELETE returns no rows, so one step executes it completely.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the installments table inside a write transaction. Every open Flow then emits an empty
   * list.
   */
  public override suspend fun deleteAllInstallments(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM installments"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step runs the unconditional delete.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The companion is separate from any instance and needs no database.
   */
  public companion object {
    /**
     * Returns an empty list because every column maps to a Long, Int, Double or String directly,
     * so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
