/*
 * Gives Room a concrete database with nine tables (customers, contracts, installments,
 * installment_contracts, contract_monthly_installments, payments, products, shop_settings and
 * expenses) and hands out one DAO object per table group. Room drives the open delegate built in
 * createOpenDelegate. It creates every table and index on a fresh file, turns foreign keys on for
 * each connection, and checks after opening or migrating that every live table still matches the
 * schema written here. Each table name appears in five places: the CREATE and DROP statements, the
 * validation block, the invalidation tracker and clearAllTables. A table added or renamed in only
 * some of them breaks opening, change notifications or clearing. DAO getters build their object
 * once, on first use, and then share it.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized initialization, so the DAO is built on the first
   * customerDao() call only, and concurrent first callers receive the same instance. Passing this
   * lets the DAO run its queries through this database.
   */
  private val _customerDao: Lazy<CustomerDao> = lazy {
    CustomerDao_Impl(this)
  }

  private val _contractDao: Lazy<ContractDao> = lazy {
    ContractDao_Impl(this)
  }

  private val _installmentDao: Lazy<InstallmentDao> = lazy {
    InstallmentDao_Impl(this)
  }

  /**
   * Same one-time construction as the other DAOs. This one serves installment_contracts, whose
   * rows can exist without a customer because that table's customerId column allows NULL.
   */
  private val _installmentContractDao: Lazy<InstallmentContractDao> = lazy {
    InstallmentContractDao_Impl(this)
  }

  private val _paymentDao: Lazy<PaymentDao> = lazy {
    PaymentDao_Impl(this)
  }

  private val _productDao: Lazy<ProductDao> = lazy {
    ProductDao_Impl(this)
  }

  private val _settingsDao: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }

  private val _expenseDao: Lazy<ExpenseDao> = lazy {
    ExpenseDao_Impl(this)
  }

  /**
   * Room calls this when it opens the database. The returned delegate is its only source for
   * creating, dropping and validating this schema, so any column or index change has to be
   * reflected in all three of its methods.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 5 is the schema version Room compares against the file's stored version to decide
    // whether to migrate. The first string is the identity hash, the same literal that
    // createAllTables stores in room_master_table. Room rejects a file whose stored hash matches
    // neither it nor the second string.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "69862474ce90ff65442caf35e08faa48", "87b224e4905f414f292f36b7365be00e") {
      // Runs only on a brand-new database file, inside Room's create step. Parents come before
      // children (customers, then contracts, then installments and payments), and IF NOT EXISTS
      // makes each statement a no-op when the table already exists.
      public override fun createAllTables(connection: SQLiteConnection) {
        // A root table with no foreign keys. AUTOINCREMENT means an id freed by a deleted customer
        // is never handed out again, because SQLite keeps the highest id used so far in
        // sqlite_sequence.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fullName` TEXT NOT NULL, `phone` TEXT NOT NULL, `secondaryPhone` TEXT NOT NULL, `nationalId` TEXT NOT NULL, `address` TEXT NOT NULL, `job` TEXT NOT NULL, `guarantorName` TEXT NOT NULL, `guarantorPhone` TEXT NOT NULL, `guarantorNationalId` TEXT NOT NULL, `notes` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contracts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contractNumber` TEXT NOT NULL, `customerId` INTEGER NOT NULL, `productName` TEXT NOT NULL, `productCategory` TEXT NOT NULL, `serialOrImei` TEXT NOT NULL, `cashPrice` REAL NOT NULL, `downPayment` REAL NOT NULL, `profitRate` REAL NOT NULL, `profitType` TEXT NOT NULL, `profitAmount` REAL NOT NULL, `totalAmount` REAL NOT NULL, `remainingAmount` REAL NOT NULL, `installmentsCount` INTEGER NOT NULL, `installmentInterval` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `firstInstallmentDate` INTEGER NOT NULL, `lateFeeRule` TEXT NOT NULL, `lateFeeAmount` REAL NOT NULL, `gracePeriodDays` INTEGER NOT NULL, `contractNotes` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite does not index foreign-key columns on its own. This index keeps per-customer
        // lookups, and the cascade scan that runs when a customer is deleted, from reading the
        // whole contracts table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contracts_customerId` ON `contracts` (`customerId`)")
        // An installment has two cascading parents. Deleting a customer removes its installments
        // both directly and through the contracts that cascade, yet each row is deleted only once.
        // paidDate is the only nullable column here, and that must stay in step with its notNull
        // false in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `installments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contractId` INTEGER NOT NULL, `customerId` INTEGER NOT NULL, `installmentNumber` INTEGER NOT NULL, `dueDate` INTEGER NOT NULL, `originalAmount` REAL NOT NULL, `paidAmount` REAL NOT NULL, `remainingAmount` REAL NOT NULL, `status` TEXT NOT NULL, `paidDate` INTEGER, `lateDaysCount` INTEGER NOT NULL, `notes` TEXT NOT NULL, FOREIGN KEY(`contractId`) REFERENCES `contracts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_installments_contractId` ON `installments` (`contractId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_installments_customerId` ON `installments` (`customerId`)")
        // This index on dueDate is not tied to any foreign key, so it serves queries that filter
        // or sort installments by date.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_installments_dueDate` ON `installments` (`dueDate`)")
        // customerId is nullable here, unlike in contracts. SQLite skips the foreign-key check for
        // a NULL value, so an installment contract may have no customer, and only rows that do
        // reference a customer are removed when that customer is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `installment_contracts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `totalAmount` REAL NOT NULL, `installmentsCount` INTEGER NOT NULL, `monthlyInstallmentAmount` REAL NOT NULL, `startDate` INTEGER NOT NULL, `customerId` INTEGER, `contractNumber` TEXT NOT NULL, `notes` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_installment_contracts_customerId` ON `installment_contracts` (`customerId`)")
        // Schedule rows depend only on installment_contracts. Deleting installment contract 3
        // cascades to every row with installmentContractId 3 and leaves the contracts and
        // installments tables untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contract_monthly_installments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `installmentContractId` INTEGER NOT NULL, `installmentNumber` INTEGER NOT NULL, `dueDate` INTEGER NOT NULL, `amount` REAL NOT NULL, `isPaid` INTEGER NOT NULL, `paidDate` INTEGER, FOREIGN KEY(`installmentContractId`) REFERENCES `installment_contracts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contract_monthly_installments_installmentContractId` ON `contract_monthly_installments` (`installmentContractId`)")
        // installmentId is nullable and has no foreign key. SQLite never checks it against
        // installments, and deleting an installment leaves payments that point to it in place.
        // Payments still cascade from both their contract and their customer.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `receiptNumber` TEXT NOT NULL, `contractId` INTEGER NOT NULL, `customerId` INTEGER NOT NULL, `installmentId` INTEGER, `amount` REAL NOT NULL, `paymentDate` INTEGER NOT NULL, `paymentMethod` TEXT NOT NULL, `referenceNumber` TEXT NOT NULL, `notes` TEXT NOT NULL, FOREIGN KEY(`contractId`) REFERENCES `contracts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_contractId` ON `payments` (`contractId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_customerId` ON `payments` (`customerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_paymentDate` ON `payments` (`paymentDate`)")
        // products has no foreign keys or extra indices. Nothing else references it, so deleting a
        // product cascades nowhere.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `cashPrice` REAL NOT NULL, `installmentPrice` REAL NOT NULL, `stockQuantity` INTEGER NOT NULL, `serialOrImei` TEXT NOT NULL, `description` TEXT NOT NULL)")
        // id is a plain INTEGER primary key without AUTOINCREMENT, and the inserted value decides
        // which row is written. Validation still expects primary-key position 1 for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shop_settings` (`id` INTEGER NOT NULL, `shopName` TEXT NOT NULL, `shopPhone` TEXT NOT NULL, `shopAddress` TEXT NOT NULL, `commercialReg` TEXT NOT NULL, `defaultProfitRate` REAL NOT NULL, `defaultLateFee` REAL NOT NULL, `defaultGraceDays` INTEGER NOT NULL, `whatsappTemplate` TEXT NOT NULL, `isPinEnabled` INTEGER NOT NULL, `pinCode` TEXT NOT NULL, `isDarkMode` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // expenses stands alone, with indices on expenseDate and category for filtering. No other
        // table refers to it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `expenses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `amount` REAL NOT NULL, `expenseDate` INTEGER NOT NULL, `paymentMethod` TEXT NOT NULL, `receiptOrRefNumber` TEXT NOT NULL, `notes` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_expenses_expenseDate` ON `expenses` (`expenseDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_expenses_category` ON `expenses` (`category`)")
        // Room reads this bookkeeping table on later opens to compare the stored identity hash
        // with the one passed to the delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id overwrites the same single row instead of adding rows.
        // The stored hash literal must equal the delegate's identity hash, or the next open fails
        // its identity check.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '69862474ce90ff65442caf35e08faa48')")
      }

      // Room calls this for a destructive reset before running createAllTables again. Dropping a
      // table also drops its indices. room_master_table is not in the list, so it survives and
      // createAllTables later rewrites its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // Dropping parents before children works because SQLite's DROP TABLE does not check the
        // foreign keys of other tables that are also about to be dropped. A reordering that leaves
        // a child table in place could still trip foreign-key checks while they are on.
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `contracts`")
        connection.execSQL("DROP TABLE IF EXISTS `installments`")
        connection.execSQL("DROP TABLE IF EXISTS `installment_contracts`")
        connection.execSQL("DROP TABLE IF EXISTS `contract_monthly_installments`")
        connection.execSQL("DROP TABLE IF EXISTS `payments`")
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `shop_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `expenses`")
      }

      // Runs on every open, after creation or migration and validation. Both steps apply only to
      // this connection.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // This hooks the connection into the InvalidationTracker from createInvalidationTracker so
        // that writes to the nine tracked tables can notify observers.
        internalInitInvalidationTracker(connection)
      }

      // Dropping full-text sync triggers before migrations run keeps old triggers from firing
      // while tables are altered. This schema declares no FTS tables of its own.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room runs this after creation or migration. Each table goes through the same four steps:
      // build the expected TableInfo, read the live one, compare them, and stop at the first
      // mismatch. Because of the fixed order, a broken customers table hides any later broken
      // table until it is corrected.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps the columns in declaration order for the mismatch message. Equality
        // itself compares them by name.
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, SQLite type, notNull, primary-key position, default value and
        // origin. Here id is notNull and position 1, the sole key column. Every other column
        // passes 0, meaning it is not part of the key. A null default matches the absence of any
        // DEFAULT clause in the CREATE statement.
        _columnsCustomers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("secondaryPhone", TableInfo.Column("secondaryPhone", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("nationalId", TableInfo.Column("nationalId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("job", TableInfo.Column("job", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("guarantorName", TableInfo.Column("guarantorName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("guarantorPhone", TableInfo.Column("guarantorPhone", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("guarantorNationalId", TableInfo.Column("guarantorNationalId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // customers has no foreign keys and no indices, so both sets stay empty, and a live index
        // added outside this code would make the comparison fail.
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomers: MutableSet<TableInfo.Index> = mutableSetOf()
        // This is the expected shape, built entirely from literals. It must describe exactly what
        // createAllTables creates.
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers,
            _foreignKeysCustomers, _indicesCustomers)
        // Reads the live columns, foreign keys and indices of the customers table from this
        // connection, so the check reflects what the file really contains after any migration.
        val _existingCustomers: TableInfo = TableInfo.read(connection, "customers")
        // A single extra column, a changed type or a flipped nullability is enough to fail.
        // Migrations therefore have to reproduce the created schema exactly.
        if (!_infoCustomers.equals(_existingCustomers)) {
          // The message joins the table name with its model class, then "Expected:" followed by
          // the built TableInfo and "Found:" followed by the live one. A maintainer can diff the
          // two printed descriptions to see which column, key or index differs.
          return RoomOpenDelegate.ValidationResult(false, """
              |customers(com.example.data.model.Customer).
              | Expected:
              |""".trimMargin() + _infoCustomers + """

              | Found:
              |""".trimMargin() + _existingCustomers)
        }
        // The contracts check follows the same pattern with 23 columns. The REAL columns such as
        // cashPrice and profitAmount must stay REAL, because a type change here without a matching
        // CREATE change fails validation.
        val _columnsContracts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContracts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("contractNumber", TableInfo.Column("contractNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("customerId", TableInfo.Column("customerId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("productName", TableInfo.Column("productName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("productCategory", TableInfo.Column("productCategory", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("serialOrImei", TableInfo.Column("serialOrImei", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("cashPrice", TableInfo.Column("cashPrice", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("downPayment", TableInfo.Column("downPayment", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("profitRate", TableInfo.Column("profitRate", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("profitType", TableInfo.Column("profitType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("profitAmount", TableInfo.Column("profitAmount", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("totalAmount", TableInfo.Column("totalAmount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("remainingAmount", TableInfo.Column("remainingAmount", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("installmentsCount", TableInfo.Column("installmentsCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("installmentInterval", TableInfo.Column("installmentInterval", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("startDate", TableInfo.Column("startDate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("firstInstallmentDate", TableInfo.Column("firstInstallmentDate",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("lateFeeRule", TableInfo.Column("lateFeeRule", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("lateFeeAmount", TableInfo.Column("lateFeeAmount", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("gracePeriodDays", TableInfo.Column("gracePeriodDays", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("contractNotes", TableInfo.Column("contractNotes", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContracts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are parent table, ON DELETE action, ON UPDATE action, child columns and
        // parent columns. They have to mirror the FOREIGN KEY clause in the contracts CREATE
        // statement exactly.
        _foreignKeysContracts.add(TableInfo.ForeignKey("customers", "CASCADE", "NO ACTION",
            listOf("customerId"), listOf("id")))
        val _indicesContracts: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are name, unique flag, columns and sort orders. false matches the
        // non-UNIQUE CREATE INDEX, and the index name must match exactly, since a renamed index
        // counts as a mismatch.
        _indicesContracts.add(TableInfo.Index("index_contracts_customerId", false,
            listOf("customerId"), listOf("ASC")))
        val _infoContracts: TableInfo = TableInfo("contracts", _columnsContracts,
            _foreignKeysContracts, _indicesContracts)
        val _existingContracts: TableInfo = TableInfo.read(connection, "contracts")
        if (!_infoContracts.equals(_existingContracts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contracts(com.example.data.model.Contract).
              | Expected:
              |""".trimMargin() + _infoContracts + """

              | Found:
              |""".trimMargin() + _existingContracts)
        }
        // installments validation covers 12 columns, two foreign keys and three indices, all of
        // which must agree with its CREATE statement and three CREATE INDEX lines.
        val _columnsInstallments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInstallments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("contractId", TableInfo.Column("contractId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("customerId", TableInfo.Column("customerId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("installmentNumber", TableInfo.Column("installmentNumber",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("dueDate", TableInfo.Column("dueDate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("originalAmount", TableInfo.Column("originalAmount", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("paidAmount", TableInfo.Column("paidAmount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("remainingAmount", TableInfo.Column("remainingAmount", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false is the one nullable column in this table, matching paidDate having no NOT
        // NULL in createAllTables.
        _columnsInstallments.put("paidDate", TableInfo.Column("paidDate", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("lateDaysCount", TableInfo.Column("lateDaysCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallments.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Both parents are listed. Dropping either cascading key from the CREATE statement without
        // removing it here, or the other way round, fails validation.
        val _foreignKeysInstallments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysInstallments.add(TableInfo.ForeignKey("contracts", "CASCADE", "NO ACTION",
            listOf("contractId"), listOf("id")))
        _foreignKeysInstallments.add(TableInfo.ForeignKey("customers", "CASCADE", "NO ACTION",
            listOf("customerId"), listOf("id")))
        val _indicesInstallments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInstallments.add(TableInfo.Index("index_installments_contractId", false,
            listOf("contractId"), listOf("ASC")))
        _indicesInstallments.add(TableInfo.Index("index_installments_customerId", false,
            listOf("customerId"), listOf("ASC")))
        _indicesInstallments.add(TableInfo.Index("index_installments_dueDate", false,
            listOf("dueDate"), listOf("ASC")))
        val _infoInstallments: TableInfo = TableInfo("installments", _columnsInstallments,
            _foreignKeysInstallments, _indicesInstallments)
        val _existingInstallments: TableInfo = TableInfo.read(connection, "installments")
        if (!_infoInstallments.equals(_existingInstallments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |installments(com.example.data.model.Installment).
              | Expected:
              |""".trimMargin() + _infoInstallments + """

              | Found:
              |""".trimMargin() + _existingInstallments)
        }
        // installment_contracts validation. Its nine columns include monthlyInstallmentAmount,
        // which the contracts table does not have, so the two tables cannot share a column map.
        val _columnsInstallmentContracts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInstallmentContracts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("totalAmount", TableInfo.Column("totalAmount", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("installmentsCount",
            TableInfo.Column("installmentsCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("monthlyInstallmentAmount",
            TableInfo.Column("monthlyInstallmentAmount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("startDate", TableInfo.Column("startDate", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches the nullable customerId in createAllTables. This is what lets
        // installment contracts exist without a customer while still cascading for those that have
        // one.
        _columnsInstallmentContracts.put("customerId", TableInfo.Column("customerId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("contractNumber", TableInfo.Column("contractNumber", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallmentContracts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Even though customerId can be NULL, the foreign key is declared and compared like any
        // other. Its cascade simply never applies to rows whose customerId is NULL.
        val _foreignKeysInstallmentContracts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysInstallmentContracts.add(TableInfo.ForeignKey("customers", "CASCADE", "NO ACTION",
            listOf("customerId"), listOf("id")))
        val _indicesInstallmentContracts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInstallmentContracts.add(TableInfo.Index("index_installment_contracts_customerId",
            false, listOf("customerId"), listOf("ASC")))
        val _infoInstallmentContracts: TableInfo = TableInfo("installment_contracts",
            _columnsInstallmentContracts, _foreignKeysInstallmentContracts,
            _indicesInstallmentContracts)
        val _existingInstallmentContracts: TableInfo = TableInfo.read(connection,
            "installment_contracts")
        if (!_infoInstallmentContracts.equals(_existingInstallmentContracts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |installment_contracts(com.example.data.model.InstallmentContract).
              | Expected:
              |""".trimMargin() + _infoInstallmentContracts + """

              | Found:
              |""".trimMargin() + _existingInstallmentContracts)
        }
        // contract_monthly_installments validation. The map is typed the same as the others so
        // that TableInfo equality compares it by column name.
        val _columnsContractMonthlyInstallments: MutableMap<String, TableInfo.Column> =
            LinkedHashMap()
        _columnsContractMonthlyInstallments.put("id", TableInfo.Column("id", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContractMonthlyInstallments.put("installmentContractId",
            TableInfo.Column("installmentContractId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContractMonthlyInstallments.put("installmentNumber",
            TableInfo.Column("installmentNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContractMonthlyInstallments.put("dueDate", TableInfo.Column("dueDate", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContractMonthlyInstallments.put("amount", TableInfo.Column("amount", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // isPaid is an INTEGER NOT NULL column, so every schedule row must carry a value. paidDate
        // below is the nullable one.
        _columnsContractMonthlyInstallments.put("isPaid", TableInfo.Column("isPaid", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContractMonthlyInstallments.put("paidDate", TableInfo.Column("paidDate", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Its only foreign key points at installment_contracts. It must name installmentContractId
        // and the CASCADE action, exactly as in the CREATE statement.
        val _foreignKeysContractMonthlyInstallments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysContractMonthlyInstallments.add(TableInfo.ForeignKey("installment_contracts",
            "CASCADE", "NO ACTION", listOf("installmentContractId"), listOf("id")))
        val _indicesContractMonthlyInstallments: MutableSet<TableInfo.Index> = mutableSetOf()
        // The long index name is built from table and column, and it must be identical to the one
        // in createAllTables.
        _indicesContractMonthlyInstallments.add(TableInfo.Index("index_contract_monthly_installments_installmentContractId",
            false, listOf("installmentContractId"), listOf("ASC")))
        val _infoContractMonthlyInstallments: TableInfo = TableInfo("contract_monthly_installments",
            _columnsContractMonthlyInstallments, _foreignKeysContractMonthlyInstallments,
            _indicesContractMonthlyInstallments)
        val _existingContractMonthlyInstallments: TableInfo =
            TableInfo.read(connection, "contract_monthly_installments")
        if (!_infoContractMonthlyInstallments.equals(_existingContractMonthlyInstallments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contract_monthly_installments(com.example.data.model.ContractMonthlyInstallment).
              | Expected:
              |""".trimMargin() + _infoContractMonthlyInstallments + """

              | Found:
              |""".trimMargin() + _existingContractMonthlyInstallments)
        }
        // payments validation: 10 columns, two foreign keys and three indices. installmentId is
        // listed as a column only, with no foreign key, matching its CREATE statement.
        val _columnsPayments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPayments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("receiptNumber", TableInfo.Column("receiptNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("contractId", TableInfo.Column("contractId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("customerId", TableInfo.Column("customerId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches installmentId being the only nullable payment column, so a payment
        // can be recorded without pointing at a specific installment.
        _columnsPayments.put("installmentId", TableInfo.Column("installmentId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("amount", TableInfo.Column("amount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("paymentDate", TableInfo.Column("paymentDate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("referenceNumber", TableInfo.Column("referenceNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPayments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPayments.add(TableInfo.ForeignKey("contracts", "CASCADE", "NO ACTION",
            listOf("contractId"), listOf("id")))
        _foreignKeysPayments.add(TableInfo.ForeignKey("customers", "CASCADE", "NO ACTION",
            listOf("customerId"), listOf("id")))
        val _indicesPayments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPayments.add(TableInfo.Index("index_payments_contractId", false,
            listOf("contractId"), listOf("ASC")))
        _indicesPayments.add(TableInfo.Index("index_payments_customerId", false,
            listOf("customerId"), listOf("ASC")))
        _indicesPayments.add(TableInfo.Index("index_payments_paymentDate", false,
            listOf("paymentDate"), listOf("ASC")))
        val _infoPayments: TableInfo = TableInfo("payments", _columnsPayments, _foreignKeysPayments,
            _indicesPayments)
        val _existingPayments: TableInfo = TableInfo.read(connection, "payments")
        if (!_infoPayments.equals(_existingPayments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |payments(com.example.data.model.PaymentRecord).
              | Expected:
              |""".trimMargin() + _infoPayments + """

              | Found:
              |""".trimMargin() + _existingPayments)
        }
        // products validation uses eight columns with no foreign keys or indices. installmentPrice
        // and cashPrice are both REAL NOT NULL.
        val _columnsProducts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProducts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("cashPrice", TableInfo.Column("cashPrice", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("installmentPrice", TableInfo.Column("installmentPrice", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("stockQuantity", TableInfo.Column("stockQuantity", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("serialOrImei", TableInfo.Column("serialOrImei", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty because products declares no foreign keys or indices. Adding an
        // index to products means adding it here and in createAllTables together.
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts,
            _indicesProducts)
        val _existingProducts: TableInfo = TableInfo.read(connection, "products")
        if (!_infoProducts.equals(_existingProducts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |products(com.example.data.model.Product).
              | Expected:
              |""".trimMargin() + _infoProducts + """

              | Found:
              |""".trimMargin() + _existingProducts)
        }
        // shop_settings validation: 12 columns, no foreign keys and no indices.
        val _columnsShopSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Primary-key position 1 is expected even though the CREATE statement declares the key
        // with a table-level PRIMARY KEY(id) clause and no AUTOINCREMENT. Both forms yield the
        // same live TableInfo.
        _columnsShopSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("shopName", TableInfo.Column("shopName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("shopPhone", TableInfo.Column("shopPhone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("shopAddress", TableInfo.Column("shopAddress", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("commercialReg", TableInfo.Column("commercialReg", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("defaultProfitRate", TableInfo.Column("defaultProfitRate", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("defaultLateFee", TableInfo.Column("defaultLateFee", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("defaultGraceDays", TableInfo.Column("defaultGraceDays", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("whatsappTemplate", TableInfo.Column("whatsappTemplate", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // isPinEnabled and isDarkMode are INTEGER NOT NULL flags, while pinCode is TEXT NOT NULL.
        // Changing any of these types here requires the matching CREATE change.
        _columnsShopSettings.put("isPinEnabled", TableInfo.Column("isPinEnabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("pinCode", TableInfo.Column("pinCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopSettings.put("isDarkMode", TableInfo.Column("isDarkMode", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShopSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShopSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoShopSettings: TableInfo = TableInfo("shop_settings", _columnsShopSettings,
            _foreignKeysShopSettings, _indicesShopSettings)
        val _existingShopSettings: TableInfo = TableInfo.read(connection, "shop_settings")
        if (!_infoShopSettings.equals(_existingShopSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |shop_settings(com.example.data.model.ShopSettings).
              | Expected:
              |""".trimMargin() + _infoShopSettings + """

              | Found:
              |""".trimMargin() + _existingShopSettings)
        }
        // expenses validation: eight columns and two indices, with no foreign keys.
        val _columnsExpenses: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsExpenses.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("amount", TableInfo.Column("amount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("expenseDate", TableInfo.Column("expenseDate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("receiptOrRefNumber", TableInfo.Column("receiptOrRefNumber", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExpenses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExpenses: MutableSet<TableInfo.Index> = mutableSetOf()
        // The two expense indices each cover a single column in ascending order. Their names must
        // match createAllTables exactly, or validation fails.
        _indicesExpenses.add(TableInfo.Index("index_expenses_expenseDate", false,
            listOf("expenseDate"), listOf("ASC")))
        _indicesExpenses.add(TableInfo.Index("index_expenses_category", false, listOf("category"),
            listOf("ASC")))
        val _infoExpenses: TableInfo = TableInfo("expenses", _columnsExpenses, _foreignKeysExpenses,
            _indicesExpenses)
        val _existingExpenses: TableInfo = TableInfo.read(connection, "expenses")
        if (!_infoExpenses.equals(_existingExpenses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |expenses(com.example.data.model.Expense).
              | Expected:
              |""".trimMargin() + _infoExpenses + """

              | Found:
              |""".trimMargin() + _existingExpenses)
        }
        // This point is reached only when all nine tables matched their expected shape. Room then
        // proceeds to onOpen.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because this schema has no full-text shadow tables and no views. Change
   * tracking therefore maps each table name only to itself.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only writes to the tables named here notify observing queries. A new table missing from this
    // list would never refresh observers that read it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "customers", "contracts",
        "installments", "installment_contracts", "contract_monthly_installments", "payments",
        "products", "shop_settings", "expenses")
  }

  /**
   * The same nine names as the tracker. A table left out here keeps its rows when clearAllTables
   * runs.
   */
  public override fun clearAllTables() {
    // true tells performClear that these tables have foreign keys among them. The list puts
    // parents such as customers before their children.
    super.performClear(true, "customers", "contracts", "installments", "installment_contracts",
        "contract_monthly_installments", "payments", "products", "shop_settings", "expenses")
  }

  /**
   * Each DAO interface is mapped to the converter classes its implementation reports, so Room can
   * check that the converters those DAOs need have been supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CustomerDao::class, CustomerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContractDao::class, ContractDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InstallmentDao::class, InstallmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InstallmentContractDao::class,
        InstallmentContractDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PaymentDao::class, PaymentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductDao::class, ProductDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExpenseDao::class, ExpenseDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * An empty set means this database requires no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No migrations are built here, since the list is always empty. Any upgrade to version 5
   * therefore depends on migrations supplied when the database is built.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each getter returns the lazily built DAO, so repeated calls on one database object share a
   * single instance.
   */
  public override fun customerDao(): CustomerDao = _customerDao.value

  public override fun contractDao(): ContractDao = _contractDao.value

  public override fun installmentDao(): InstallmentDao = _installmentDao.value

  public override fun installmentContractDao(): InstallmentContractDao =
      _installmentContractDao.value

  public override fun paymentDao(): PaymentDao = _paymentDao.value

  public override fun productDao(): ProductDao = _productDao.value

  public override fun settingsDao(): SettingsDao = _settingsDao.value

  public override fun expenseDao(): ExpenseDao = _expenseDao.value
}
