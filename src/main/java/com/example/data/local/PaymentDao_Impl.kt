package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.PaymentRecord

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class PaymentDao_Impl(
  __db: RoomDatabase,
) : PaymentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPaymentRecord: EntityInsertAdapter<PaymentRecord>

  private val __deleteAdapterOfPaymentRecord: EntityDeleteOrUpdateAdapter<PaymentRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfPaymentRecord = object : EntityInsertAdapter<PaymentRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `payments` (`id`,`receiptNumber`,`contractId`,`customerId`,`installmentId`,`amount`,`paymentDate`,`paymentMethod`,`referenceNumber`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentRecord) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.receiptNumber)
        statement.bindLong(3, entity.contractId)
        statement.bindLong(4, entity.customerId)
        val _tmpInstallmentId: Long? = entity.installmentId
        if (_tmpInstallmentId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpInstallmentId)
        }
        statement.bindDouble(6, entity.amount)
        statement.bindLong(7, entity.paymentDate)
        statement.bindText(8, entity.paymentMethod)
        statement.bindText(9, entity.referenceNumber)
        statement.bindText(10, entity.notes)
      }
    }
    this.__deleteAdapterOfPaymentRecord = object : EntityDeleteOrUpdateAdapter<PaymentRecord>() {
      protected override fun createQuery(): String = "DELETE FROM `payments` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentRecord) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override suspend fun insertPayment(payment: PaymentRecord): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPaymentRecord.insertAndReturnId(_connection,
        payment)
    _result
  }

  public override suspend fun insertPayments(payments: List<PaymentRecord>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPaymentRecord.insert(_connection, payments)
  }

  public override suspend fun deletePayment(payment: PaymentRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPaymentRecord.handle(_connection, payment)
  }

  public override fun getAllPayments(): Flow<List<PaymentRecord>> {
    val _sql: String = "SELECT * FROM payments ORDER BY paymentDate DESC"
    return createFlow(__db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptNumber: Int = getColumnIndexOrThrow(_stmt, "receiptNumber")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentId: Int = getColumnIndexOrThrow(_stmt, "installmentId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfPaymentDate: Int = getColumnIndexOrThrow(_stmt, "paymentDate")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "referenceNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<PaymentRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptNumber: String
          _tmpReceiptNumber = _stmt.getText(_columnIndexOfReceiptNumber)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentId: Long?
          if (_stmt.isNull(_columnIndexOfInstallmentId)) {
            _tmpInstallmentId = null
          } else {
            _tmpInstallmentId = _stmt.getLong(_columnIndexOfInstallmentId)
          }
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpPaymentDate: Long
          _tmpPaymentDate = _stmt.getLong(_columnIndexOfPaymentDate)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpReferenceNumber: String
          _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = PaymentRecord(_tmpId,_tmpReceiptNumber,_tmpContractId,_tmpCustomerId,_tmpInstallmentId,_tmpAmount,_tmpPaymentDate,_tmpPaymentMethod,_tmpReferenceNumber,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPaymentsForContract(contractId: Long): Flow<List<PaymentRecord>> {
    val _sql: String = "SELECT * FROM payments WHERE contractId = ? ORDER BY paymentDate DESC"
    return createFlow(__db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contractId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptNumber: Int = getColumnIndexOrThrow(_stmt, "receiptNumber")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentId: Int = getColumnIndexOrThrow(_stmt, "installmentId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfPaymentDate: Int = getColumnIndexOrThrow(_stmt, "paymentDate")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "referenceNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<PaymentRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptNumber: String
          _tmpReceiptNumber = _stmt.getText(_columnIndexOfReceiptNumber)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentId: Long?
          if (_stmt.isNull(_columnIndexOfInstallmentId)) {
            _tmpInstallmentId = null
          } else {
            _tmpInstallmentId = _stmt.getLong(_columnIndexOfInstallmentId)
          }
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpPaymentDate: Long
          _tmpPaymentDate = _stmt.getLong(_columnIndexOfPaymentDate)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpReferenceNumber: String
          _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = PaymentRecord(_tmpId,_tmpReceiptNumber,_tmpContractId,_tmpCustomerId,_tmpInstallmentId,_tmpAmount,_tmpPaymentDate,_tmpPaymentMethod,_tmpReferenceNumber,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPaymentsForCustomer(customerId: Long): Flow<List<PaymentRecord>> {
    val _sql: String = "SELECT * FROM payments WHERE customerId = ? ORDER BY paymentDate DESC"
    return createFlow(__db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, customerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptNumber: Int = getColumnIndexOrThrow(_stmt, "receiptNumber")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentId: Int = getColumnIndexOrThrow(_stmt, "installmentId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfPaymentDate: Int = getColumnIndexOrThrow(_stmt, "paymentDate")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "referenceNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<PaymentRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptNumber: String
          _tmpReceiptNumber = _stmt.getText(_columnIndexOfReceiptNumber)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentId: Long?
          if (_stmt.isNull(_columnIndexOfInstallmentId)) {
            _tmpInstallmentId = null
          } else {
            _tmpInstallmentId = _stmt.getLong(_columnIndexOfInstallmentId)
          }
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpPaymentDate: Long
          _tmpPaymentDate = _stmt.getLong(_columnIndexOfPaymentDate)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpReferenceNumber: String
          _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = PaymentRecord(_tmpId,_tmpReceiptNumber,_tmpContractId,_tmpCustomerId,_tmpInstallmentId,_tmpAmount,_tmpPaymentDate,_tmpPaymentMethod,_tmpReferenceNumber,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPaymentById(id: Long): PaymentRecord? {
    val _sql: String = "SELECT * FROM payments WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptNumber: Int = getColumnIndexOrThrow(_stmt, "receiptNumber")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentId: Int = getColumnIndexOrThrow(_stmt, "installmentId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfPaymentDate: Int = getColumnIndexOrThrow(_stmt, "paymentDate")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "referenceNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: PaymentRecord?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptNumber: String
          _tmpReceiptNumber = _stmt.getText(_columnIndexOfReceiptNumber)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentId: Long?
          if (_stmt.isNull(_columnIndexOfInstallmentId)) {
            _tmpInstallmentId = null
          } else {
            _tmpInstallmentId = _stmt.getLong(_columnIndexOfInstallmentId)
          }
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpPaymentDate: Long
          _tmpPaymentDate = _stmt.getLong(_columnIndexOfPaymentDate)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpReferenceNumber: String
          _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _result = PaymentRecord(_tmpId,_tmpReceiptNumber,_tmpContractId,_tmpCustomerId,_tmpInstallmentId,_tmpAmount,_tmpPaymentDate,_tmpPaymentMethod,_tmpReferenceNumber,_tmpNotes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPaymentsBetween(startTime: Long, endTime: Long): Flow<List<PaymentRecord>> {
    val _sql: String = "SELECT * FROM payments WHERE paymentDate BETWEEN ? AND ? ORDER BY paymentDate DESC"
    return createFlow(__db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endTime)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptNumber: Int = getColumnIndexOrThrow(_stmt, "receiptNumber")
        val _columnIndexOfContractId: Int = getColumnIndexOrThrow(_stmt, "contractId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInstallmentId: Int = getColumnIndexOrThrow(_stmt, "installmentId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfPaymentDate: Int = getColumnIndexOrThrow(_stmt, "paymentDate")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "referenceNumber")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<PaymentRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptNumber: String
          _tmpReceiptNumber = _stmt.getText(_columnIndexOfReceiptNumber)
          val _tmpContractId: Long
          _tmpContractId = _stmt.getLong(_columnIndexOfContractId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpInstallmentId: Long?
          if (_stmt.isNull(_columnIndexOfInstallmentId)) {
            _tmpInstallmentId = null
          } else {
            _tmpInstallmentId = _stmt.getLong(_columnIndexOfInstallmentId)
          }
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpPaymentDate: Long
          _tmpPaymentDate = _stmt.getLong(_columnIndexOfPaymentDate)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpReferenceNumber: String
          _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = PaymentRecord(_tmpId,_tmpReceiptNumber,_tmpContractId,_tmpCustomerId,_tmpInstallmentId,_tmpAmount,_tmpPaymentDate,_tmpPaymentMethod,_tmpReferenceNumber,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countPaymentsForContract(contractId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM payments WHERE contractId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contractId)
        val _result: Int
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

  public override suspend fun deletePaymentsForContract(contractId: Long) {
    val _sql: String = "DELETE FROM payments WHERE contractId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contractId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllPayments() {
    val _sql: String = "DELETE FROM payments"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
