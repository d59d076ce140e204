package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.ShopSettings
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SettingsDao_Impl(
  __db: RoomDatabase,
) : SettingsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfShopSettings: EntityInsertAdapter<ShopSettings>

  private val __updateAdapterOfShopSettings: EntityDeleteOrUpdateAdapter<ShopSettings>
  init {
    this.__db = __db
    this.__insertAdapterOfShopSettings = object : EntityInsertAdapter<ShopSettings>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `shop_settings` (`id`,`shopName`,`shopPhone`,`shopAddress`,`commercialReg`,`defaultProfitRate`,`defaultLateFee`,`defaultGraceDays`,`whatsappTemplate`,`isPinEnabled`,`pinCode`,`isDarkMode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ShopSettings) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.shopName)
        statement.bindText(3, entity.shopPhone)
        statement.bindText(4, entity.shopAddress)
        statement.bindText(5, entity.commercialReg)
        statement.bindDouble(6, entity.defaultProfitRate)
        statement.bindDouble(7, entity.defaultLateFee)
        statement.bindLong(8, entity.defaultGraceDays.toLong())
        statement.bindText(9, entity.whatsappTemplate)
        val _tmp: Int = if (entity.isPinEnabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.pinCode)
        val _tmp_1: Int = if (entity.isDarkMode) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
      }
    }
    this.__updateAdapterOfShopSettings = object : EntityDeleteOrUpdateAdapter<ShopSettings>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `shop_settings` SET `id` = ?,`shopName` = ?,`shopPhone` = ?,`shopAddress` = ?,`commercialReg` = ?,`defaultProfitRate` = ?,`defaultLateFee` = ?,`defaultGraceDays` = ?,`whatsappTemplate` = ?,`isPinEnabled` = ?,`pinCode` = ?,`isDarkMode` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ShopSettings) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.shopName)
        statement.bindText(3, entity.shopPhone)
        statement.bindText(4, entity.shopAddress)
        statement.bindText(5, entity.commercialReg)
        statement.bindDouble(6, entity.defaultProfitRate)
        statement.bindDouble(7, entity.defaultLateFee)
        statement.bindLong(8, entity.defaultGraceDays.toLong())
        statement.bindText(9, entity.whatsappTemplate)
        val _tmp: Int = if (entity.isPinEnabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.pinCode)
        val _tmp_1: Int = if (entity.isDarkMode) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindLong(13, entity.id.toLong())
      }
    }
  }

  public override suspend fun insertOrUpdateSettings(settings: ShopSettings): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShopSettings.insert(_connection, settings)
  }

  public override suspend fun updateSettings(settings: ShopSettings): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfShopSettings.handle(_connection, settings)
  }

  public override fun getSettingsFlow(): Flow<ShopSettings?> {
    val _sql: String = "SELECT * FROM shop_settings WHERE id = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("shop_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopName: Int = getColumnIndexOrThrow(_stmt, "shopName")
        val _columnIndexOfShopPhone: Int = getColumnIndexOrThrow(_stmt, "shopPhone")
        val _columnIndexOfShopAddress: Int = getColumnIndexOrThrow(_stmt, "shopAddress")
        val _columnIndexOfCommercialReg: Int = getColumnIndexOrThrow(_stmt, "commercialReg")
        val _columnIndexOfDefaultProfitRate: Int = getColumnIndexOrThrow(_stmt, "defaultProfitRate")
        val _columnIndexOfDefaultLateFee: Int = getColumnIndexOrThrow(_stmt, "defaultLateFee")
        val _columnIndexOfDefaultGraceDays: Int = getColumnIndexOrThrow(_stmt, "defaultGraceDays")
        val _columnIndexOfWhatsappTemplate: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplate")
        val _columnIndexOfIsPinEnabled: Int = getColumnIndexOrThrow(_stmt, "isPinEnabled")
        val _columnIndexOfPinCode: Int = getColumnIndexOrThrow(_stmt, "pinCode")
        val _columnIndexOfIsDarkMode: Int = getColumnIndexOrThrow(_stmt, "isDarkMode")
        val _result: ShopSettings?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpShopName: String
          _tmpShopName = _stmt.getText(_columnIndexOfShopName)
          val _tmpShopPhone: String
          _tmpShopPhone = _stmt.getText(_columnIndexOfShopPhone)
          val _tmpShopAddress: String
          _tmpShopAddress = _stmt.getText(_columnIndexOfShopAddress)
          val _tmpCommercialReg: String
          _tmpCommercialReg = _stmt.getText(_columnIndexOfCommercialReg)
          val _tmpDefaultProfitRate: Double
          _tmpDefaultProfitRate = _stmt.getDouble(_columnIndexOfDefaultProfitRate)
          val _tmpDefaultLateFee: Double
          _tmpDefaultLateFee = _stmt.getDouble(_columnIndexOfDefaultLateFee)
          val _tmpDefaultGraceDays: Int
          _tmpDefaultGraceDays = _stmt.getLong(_columnIndexOfDefaultGraceDays).toInt()
          val _tmpWhatsappTemplate: String
          _tmpWhatsappTemplate = _stmt.getText(_columnIndexOfWhatsappTemplate)
          val _tmpIsPinEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinEnabled).toInt()
          _tmpIsPinEnabled = _tmp != 0
          val _tmpPinCode: String
          _tmpPinCode = _stmt.getText(_columnIndexOfPinCode)
          val _tmpIsDarkMode: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDarkMode).toInt()
          _tmpIsDarkMode = _tmp_1 != 0
          _result = ShopSettings(_tmpId,_tmpShopName,_tmpShopPhone,_tmpShopAddress,_tmpCommercialReg,_tmpDefaultProfitRate,_tmpDefaultLateFee,_tmpDefaultGraceDays,_tmpWhatsappTemplate,_tmpIsPinEnabled,_tmpPinCode,_tmpIsDarkMode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSettings(): ShopSettings? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM shop_settings WHERE id = 1 LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfShopName: Int = getColumnIndexOrThrow(_stmt, "shopName")
      val _columnIndexOfShopPhone: Int = getColumnIndexOrThrow(_stmt, "shopPhone")
      val _columnIndexOfShopAddress: Int = getColumnIndexOrThrow(_stmt, "shopAddress")
      val _columnIndexOfCommercialReg: Int = getColumnIndexOrThrow(_stmt, "commercialReg")
      val _columnIndexOfDefaultProfitRate: Int = getColumnIndexOrThrow(_stmt, "defaultProfitRate")
      val _columnIndexOfDefaultLateFee: Int = getColumnIndexOrThrow(_stmt, "defaultLateFee")
      val _columnIndexOfDefaultGraceDays: Int = getColumnIndexOrThrow(_stmt, "defaultGraceDays")
      val _columnIndexOfWhatsappTemplate: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplate")
      val _columnIndexOfIsPinEnabled: Int = getColumnIndexOrThrow(_stmt, "isPinEnabled")
      val _columnIndexOfPinCode: Int = getColumnIndexOrThrow(_stmt, "pinCode")
      val _columnIndexOfIsDarkMode: Int = getColumnIndexOrThrow(_stmt, "isDarkMode")
      val _result: ShopSettings?
      if (_stmt.step()) {
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpShopName: String
        _tmpShopName = _stmt.getText(_columnIndexOfShopName)
        val _tmpShopPhone: String
        _tmpShopPhone = _stmt.getText(_columnIndexOfShopPhone)
        val _tmpShopAddress: String
        _tmpShopAddress = _stmt.getText(_columnIndexOfShopAddress)
        val _tmpCommercialReg: String
        _tmpCommercialReg = _stmt.getText(_columnIndexOfCommercialReg)
        val _tmpDefaultProfitRate: Double
        _tmpDefaultProfitRate = _stmt.getDouble(_columnIndexOfDefaultProfitRate)
        val _tmpDefaultLateFee: Double
        _tmpDefaultLateFee = _stmt.getDouble(_columnIndexOfDefaultLateFee)
        val _tmpDefaultGraceDays: Int
        _tmpDefaultGraceDays = _stmt.getLong(_columnIndexOfDefaultGraceDays).toInt()
        val _tmpWhatsappTemplate: String
        _tmpWhatsappTemplate = _stmt.getText(_columnIndexOfWhatsappTemplate)
        val _tmpIsPinEnabled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsPinEnabled).toInt()
        _tmpIsPinEnabled = _tmp != 0
        val _tmpPinCode: String
        _tmpPinCode = _stmt.getText(_columnIndexOfPinCode)
        val _tmpIsDarkMode: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsDarkMode).toInt()
        _tmpIsDarkMode = _tmp_1 != 0
        _result = ShopSettings(_tmpId,_tmpShopName,_tmpShopPhone,_tmpShopAddress,_tmpCommercialReg,_tmpDefaultProfitRate,_tmpDefaultLateFee,_tmpDefaultGraceDays,_tmpWhatsappTemplate,_tmpIsPinEnabled,_tmpPinCode,_tmpIsDarkMode)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
