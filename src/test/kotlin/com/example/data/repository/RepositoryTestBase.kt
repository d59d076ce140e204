/*
 * Gives each repository test a fresh in-memory Room database and a QestliRepository over it. It
 * also supplies helpers that insert a customer, build a contract and read its installments
 * synchronously. openDatabase runs before every test and closeDatabase after it, so no data
 * carries from one test to the next.
 */
package com.example.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Contract
import com.example.data.model.Customer
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before

/** An in-memory database per test, with the repository the app builds on it. */
abstract class RepositoryTestBase {
    lateinit var db: AppDatabase
    lateinit var repo: QestliRepository

    @Before
    fun openDatabase() {
        // allowMainThreadQueries lets blocking DAO calls made from the test thread go through
        // instead of being rejected.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        repo = QestliRepository(db)
    }

    @After
    fun closeDatabase() = db.close()

    /**
     * Shifts the current moment by whole days and keeps the time of day.
     */
    fun daysFromNow(days: Int): Long = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.timeInMillis

    /**
     * clear() drops the current time, and the one-based month is turned into Calendar's zero-based
     * month. The hour is fixed at 10:00 local time, so two calls for the same day give equal
     * values.
     */
    fun date(year: Int, month: Int, day: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, 10, 0) }.timeInMillis

    fun customer(name: String = "Ali"): Long = runBlocking { repo.saveCustomer(Customer(fullName = name, phone = "0100")) }

    /** A 1,000 contract with 100 down and [count] installments over the 900 left. */
    fun contract(customerId: Long, count: Int = 3, first: Long = daysFromNow(10), product: String = "Phone") = Contract(
        contractNumber = "C-$customerId", customerId = customerId, productName = product,
        cashPrice = 1000.0, downPayment = 100.0, profitRate = 0.0, profitAmount = 0.0,
        totalAmount = 1000.0, remainingAmount = 900.0, installmentsCount = count, firstInstallmentDate = first
    )

    /**
     * Takes the first emission of the flow, which is the installments as stored at the time of the
     * call.
     */
    fun installments(contractId: Long) = runBlocking { repo.getInstallmentsForContract(contractId).first() }
}
