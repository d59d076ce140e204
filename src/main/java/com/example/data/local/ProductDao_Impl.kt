/*
 * Maps rows of the products table to Product objects and back, in the form Room generates for
 * ProductDao.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Product
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ProductDao: init builds one insert, one delete and one update adapter, and every
 * method then runs its SQL through Room's suspending or Flow helpers on the shared database.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProductDao_Impl(
  __db: RoomDatabase,
) : ProductDao {
  /**
   * Database used for every connection, transaction and table-change notification.
   */
  private val __db: RoomDatabase

  /**
   * Used by both insertProduct and insertProducts.
   */
  private val __insertAdapterOfProduct: EntityInsertAdapter<Product>

  /**
   * Used only by deleteProduct.
   */
  private val __deleteAdapterOfProduct: EntityDeleteOrUpdateAdapter<Product>

  /**
   * Used only by updateProduct.
   */
  private val __updateAdapterOfProduct: EntityDeleteOrUpdateAdapter<Product>
  init {
    this.__db = __db
    this.__insertAdapterOfProduct = object : EntityInsertAdapter<Product>() {
      // nullif sends an id of 0 as NULL so SQLite picks a new row id; a nonzero id inserts under
      // that key or replaces the existing row. For example, a product with id 0 becomes a new row,
      // while id 7 overwrites row 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `products` (`id`,`name`,`category`,`cashPrice`,`installmentPrice`,`stockQuantity`,`serialOrImei`,`description`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Product) {
        // Indexes 1 to 8 follow the column list above, so changing one without the other shifts
        // values into the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindDouble(4, entity.cashPrice)
        statement.bindDouble(5, entity.installmentPrice)
        // The Int stock count widens to Long for binding, which is always exact.
        statement.bindLong(6, entity.stockQuantity.toLong())
        statement.bindText(7, entity.serialOrImei)
        statement.bindText(8, entity.description)
      }
    }
    this.__deleteAdapterOfProduct = object : EntityDeleteOrUpdateAdapter<Product>() {
      // Only the id decides which row is deleted; the other fields are ignored.
      protected override fun createQuery(): String = "DELETE FROM `products` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Product) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfProduct = object : EntityDeleteOrUpdateAdapter<Product>() {
      // OR ABORT aborts the statement on a constraint failure; an id matching no row updates
      // nothing and does not throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `products` SET `id` = ?,`name` = ?,`category` = ?,`cashPrice` = ?,`installmentPrice` = ?,`stockQuantity` = ?,`serialOrImei` = ?,`description` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Product) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindDouble(4, entity.cashPrice)
        statement.bindDouble(5, entity.installmentPrice)
        statement.bindLong(6, entity.stockQuantity.toLong())
        statement.bindText(7, entity.serialOrImei)
        statement.bindText(8, entity.description)
        // The WHERE placeholder gets the same id as the SET, so the row keeps its key.
        statement.bindLong(9, entity.id)
      }
    }
  }

  public override fun getAllProducts(): Flow<List<Product>> {
    // Highest id first, which puts the most recently generated ids at the top.
    val _sql: String = "SELECT * FROM products ORDER BY id DESC"
    // The flow is tied to the products table and re-runs the query on each invalidation, emitting
    // a new list.
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name; a missing column throws rather than reading a
        // wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfInstallmentPrice: Int = getColumnIndexOrThrow(_stmt, "installmentPrice")
        val _columnIndexOfStockQuantity: Int = getColumnIndexOrThrow(_stmt, "stockQuantity")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<Product> = mutableListOf()
        // One row per step; an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpCashPrice: Double
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpInstallmentPrice: Double
          _tmpInstallmentPrice = _stmt.getDouble(_columnIndexOfInstallmentPrice)
          val _tmpStockQuantity: Int
          // Read back as Long and narrowed with toInt, mirroring the widening on bind; a stored
          // value outside Int range would not survive the narrowing intact.
          _tmpStockQuantity = _stmt.getLong(_columnIndexOfStockQuantity).toInt()
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          // Positional arguments must stay in the order of Product's constructor.
          _item = Product(_tmpId,_tmpName,_tmpCategory,_tmpCashPrice,_tmpInstallmentPrice,_tmpStockQuantity,_tmpSerialOrImei,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so a failed read still releases the statement.
        _stmt.close()
      }
    }
  }

  /**
   * Writing transaction; returns the row id of the inserted or replaced product.
   */
  public override suspend fun insertProduct(product: Product): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfProduct.insertAndReturnId(_connection, product)
    _result
  }

  /**
   * Inserts the whole list inside one transaction.
   */
  public override suspend fun insertProducts(products: List<Product>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProduct.insert(_connection, products)
  }

  /**
   * Changes at most the row with the matching id.
   */
  public override suspend fun updateProduct(product: Product): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfProduct.handle(_connection, product)
  }

  public override suspend fun deleteProduct(product: Product): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfProduct.handle(_connection, product)
  }

  public override suspend fun getProductById(id: Long): Product? {
    val _sql: String = "SELECT * FROM products WHERE id = ?"
    // Runs read-only and outside a transaction, unlike the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the single placeholder at index 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCashPrice: Int = getColumnIndexOrThrow(_stmt, "cashPrice")
        val _columnIndexOfInstallmentPrice: Int = getColumnIndexOrThrow(_stmt, "installmentPrice")
        val _columnIndexOfStockQuantity: Int = getColumnIndexOrThrow(_stmt, "stockQuantity")
        val _columnIndexOfSerialOrImei: Int = getColumnIndexOrThrow(_stmt, "serialOrImei")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: Product?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpCashPrice: Double
          _tmpCashPrice = _stmt.getDouble(_columnIndexOfCashPrice)
          val _tmpInstallmentPrice: Double
          _tmpInstallmentPrice = _stmt.getDouble(_columnIndexOfInstallmentPrice)
          val _tmpStockQuantity: Int
          _tmpStockQuantity = _stmt.getLong(_columnIndexOfStockQuantity).toInt()
          val _tmpSerialOrImei: String
          _tmpSerialOrImei = _stmt.getText(_columnIndexOfSerialOrImei)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _result = Product(_tmpId,_tmpName,_tmpCategory,_tmpCashPrice,_tmpInstallmentPrice,_tmpStockQuantity,_tmpSerialOrImei,_tmpDescription)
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
   * A single step executes the delete, which returns no rows.
   */
  public override suspend fun deleteAllProducts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM products"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because each column maps to a built-in SQLite type, so no converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
