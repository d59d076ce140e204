/*
 * The app's Room database (schema version 5) with one DAO per table group. getDatabase hands out
 * one shared instance, built through Room with the generated AppDatabase_Impl.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings

/**
 * Changing any entity listed here means raising version, and the builder below registers no
 * migrations, so Room will not open a database file stored on the device at an older version. With
 * exportSchema false, no schema file is written at build time to compare versions against. Every
 * table the DAOs below touch has to come from an entity in this list.
 */
@Database(
    entities = [
        Customer::class, Contract::class, Installment::class, InstallmentContract::class,
        ContractMonthlyInstallment::class, PaymentRecord::class, Product::class,
        ShopSettings::class, Expense::class
    ],
    version = 5,
    exportSchema = false
)
/**
 * Room supplies the bodies of these abstract DAO getters in AppDatabase_Impl. Callers reach every
 * table through the single instance that getDatabase returns, never by constructing this class
 * themselves.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao
    abstract fun contractDao(): ContractDao
    abstract fun installmentDao(): InstallmentDao
    abstract fun installmentContractDao(): InstallmentContractDao
    abstract fun paymentDao(): PaymentDao
    abstract fun productDao(): ProductDao
    abstract fun settingsDao(): SettingsDao
    abstract fun expenseDao(): ExpenseDao

    companion object {
        /**
         * Volatile makes INSTANCE, once written under the lock by one thread, visible to other
         * threads that read it in the unsynchronized first check of getDatabase.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the fast path returns the cached database without taking the
         * lock. The second check inside synchronized keeps two threads that both saw null from
         * each building a database on the same file.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // applicationContext is used instead of the caller's context, so the long-lived
                // singleton never holds on to an Activity. INSTANCE is set before the lock is
                // released, so the next caller takes the fast path.
                INSTANCE ?: Room.databaseBuilder<AppDatabase>(context.applicationContext, "qestli_database") {
                    AppDatabase_Impl()
                }.build().also { INSTANCE = it }
            }
    }
}
