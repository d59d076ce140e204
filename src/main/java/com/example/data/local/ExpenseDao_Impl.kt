/*
 * Maps rows of the expenses table to Expense objects and back, in the form Room generates for
 * ExpenseDao.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Expense
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ExpenseDao by building each write statement once in init and running it, or a query,
 * through Room's suspending and Flow helpers against the shared database.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ExpenseDao_Impl(
  __db: RoomDatabase,
) : ExpenseDao {
  /**
   * The database every method opens its connections and transactions on.
   */
  private val __db: RoomDatabase

  /**
   * Shared by insertExpense and insertExpenses, so both use the same INSERT OR REPLACE statement.
   */
  private val __insertAdapterOfExpense: EntityInsertAdapter<Expense>

  /**
   * Used only by deleteExpense.
   */
  private val __deleteAdapterOfExpense: EntityDeleteOrUpdateAdapter<Expense>

  /**
   * Used only by updateExpense.
   */
  private val __updateAdapterOfExpense: EntityDeleteOrUpdateAdapter<Expense>
  init {
    this.__db = __db
    this.__insertAdapterOfExpense = object : EntityInsertAdapter<Expense>() {
      // nullif turns a bound id of 0 into NULL, so SQLite assigns a fresh row id; any other id
      // inserts under that key or replaces the existing row. For example, id 0 becomes a new row,
      // while id 5 overwrites row 5.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `expenses` (`id`,`title`,`category`,`amount`,`expenseDate`,`paymentMethod`,`receiptOrRefNumber`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Expense) {
        // Bind indexes follow the column list of the statement above, so reordering one without
        // the other would write values into the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.category)
        statement.bindDouble(4, entity.amount)
        statement.bindLong(5, entity.expenseDate)
        statement.bindText(6, entity.paymentMethod)
        statement.bindText(7, entity.receiptOrRefNumber)
        statement.bindText(8, entity.notes)
      }
    }
    this.__deleteAdapterOfExpense = object : EntityDeleteOrUpdateAdapter<Expense>() {
      protected override fun createQuery(): String = "DELETE FROM `expenses` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Expense) {
        // Only the id is bound, so the other fields of the passed expense play no part in which
        // row is deleted.
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfExpense = object : EntityDeleteOrUpdateAdapter<Expense>() {
      // OR ABORT makes a constraint failure abort the statement; an id that matches no row changes
      // nothing and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `expenses` SET `id` = ?,`title` = ?,`category` = ?,`amount` = ?,`expenseDate` = ?,`paymentMethod` = ?,`receiptOrRefNumber` = ?,`notes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Expense) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.category)
        statement.bindDouble(4, entity.amount)
        statement.bindLong(5, entity.expenseDate)
        statement.bindText(6, entity.paymentMethod)
        statement.bindText(7, entity.receiptOrRefNumber)
        statement.bindText(8, entity.notes)
        // The ninth placeholder is the WHERE id, bound to the same id as the first, so the row
        // keeps its key.
        statement.bindLong(9, entity.id)
      }
    }
  }

  public override fun getAllExpenses(): Flow<List<Expense>> {
    val _sql: String = "SELECT * FROM expenses ORDER BY expenseDate DESC"
    // The flow watches the expenses table and re-runs the block below each time the table is
    // invalidated, emitting a fresh list.
    return createFlow(__db, false, arrayOf("expenses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once per run; a missing column throws instead of reading
        // the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfExpenseDate: Int = getColumnIndexOrThrow(_stmt, "expenseDate")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfReceiptOrRefNumber: Int = getColumnIndexOrThrow(_stmt, "receiptOrRefNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<Expense> = mutableListOf()
        // step advances one row per call and returns false after the last, ending the loop; an
        // empty table yields an empty list.
        while (_stmt.step()) {
          val _item: Expense
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpExpenseDate: Long
          _tmpExpenseDate = _stmt.getLong(_columnIndexOfExpenseDate)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpReceiptOrRefNumber: String
          _tmpReceiptOrRefNumber = _stmt.getText(_columnIndexOfReceiptOrRefNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          // Arguments are positional and must stay in the order of Expense's constructor.
          _item = Expense(_tmpId,_tmpTitle,_tmpCategory,_tmpAmount,_tmpExpenseDate,_tmpPaymentMethod,_tmpReceiptOrRefNumber,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a writing transaction; the value returned is the row id of the inserted or replaced
   * row.
   */
  public override suspend fun insertExpense(expense: Expense): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfExpense.insertAndReturnId(_connection, expense)
    _result
  }

  /**
   * All expenses in the list are inserted within one transaction.
   */
  public override suspend fun insertExpenses(expenses: List<Expense>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExpense.insert(_connection, expenses)
  }

  /**
   * Changes at most the row whose id matches; the count of changed rows is not passed back.
   */
  public override suspend fun updateExpense(expense: Expense): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfExpense.handle(_connection, expense)
  }

  public override suspend fun deleteExpense(expense: Expense): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfExpense.handle(_connection, expense)
  }

  /**
   * A single step call executes the DELETE, which returns no rows.
   */
  public override suspend fun deleteAllExpenses(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM expenses"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps to a built-in SQLite type, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
