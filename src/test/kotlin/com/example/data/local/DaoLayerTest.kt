/*
 * Round-trips every entity through its Room DAO on an in-memory AppDatabase. It also checks that
 * deleting one customer removes that customer's rows from every dependent table. The builders give
 * each column a value unique to its position and index. Any column a DAO misreads or misorders
 * therefore breaks equality of the whole data class. Each test instance gets a fresh database,
 * closed after the test.
 */
package com.example.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoLayerTest {
    /**
     * The database is built in memory for each test instance, so no rows carry between tests; the
     * factory lambda supplies the AppDatabase_Impl instance that Room opens.
     */
    private val db: AppDatabase = Room.inMemoryDatabaseBuilder<AppDatabase>(ApplicationProvider.getApplicationContext()) {
        AppDatabase_Impl()
    }.build()

    @After
    fun close() = db.close()

    /**
     * Id 0 leaves the key to the insert, which returns it; every other field embeds n, so
     * customer(1) and customer(2) differ in every column.
     */
    private fun customer(n: Int) = Customer(0, "name$n", "phone$n", "second$n", "nid$n", "addr$n", "job$n", "gname$n", "gphone$n", "gnid$n", "notes$n", 1000L + n)

    /**
     * Numeric columns get distinct offsets from n; for n = 1 they run 2.0, 3.0, 4.0 up to 12L + 1
     * = 13. Two columns swapped in the mapping therefore cannot compare equal.
     */
    private fun contract(customerId: Long, n: Int) = Contract(
        0, "C-$n", customerId, "prod$n", "cat$n", "imei$n", 1.0 + n, 2.0 + n, 3.0 + n, "type$n", 4.0 + n, 5.0 + n, 6.0 + n,
        7 + n, "interval$n", 8L + n, 9L + n, "rule$n", 10.0 + n, 11 + n, "cnotes$n", "status$n", 12L + n
    )

    @Test
    fun customersContractsProductsAndExpensesKeepEveryColumn() = runBlocking {
        val customers = db.customerDao()
        val id = customers.insertCustomer(customer(1))
        assertEquals(customer(1).copy(id = id), customers.getCustomerById(id))
        customers.updateCustomer(customer(2).copy(id = id))
        assertEquals(customer(2).copy(id = id), customers.getCustomerById(id))
        // The term second2 exists only in the updated row, so a hit shows the update reached the
        // column that search reads.
        assertEquals(listOf(id), customers.searchCustomers("second2").first().map { it.id })
        assertEquals(1, customers.getCustomerCountFlow().first())

        val contracts = db.contractDao()
        val contractId = contracts.insertContract(contract(id, 1))
        assertEquals(contract(id, 1).copy(id = contractId), contracts.getContractById(contractId))
        contracts.updateContract(contract(id, 2).copy(id = contractId))
        assertEquals(contract(id, 2).copy(id = contractId), contracts.getContractById(contractId))
        // Delete is given the updated copy, and the contract then reads back as null.
        contracts.deleteContract(contract(id, 2).copy(id = contractId))
        assertNull(contracts.getContractById(contractId))

        val products = db.productDao()
        val product = Product(0, "phone", "mobiles", 100.0, 130.0, 4, "sn", "desc")
        val productId = products.insertProduct(product)
        products.updateProduct(product.copy(id = productId, stockQuantity = 3))
        assertEquals(product.copy(id = productId, stockQuantity = 3), products.getProductById(productId))
        // The copy passed to delete still has stockQuantity 4 while the row holds 3, yet the list
        // ends empty, so deletion matches the row by id.
        products.deleteProduct(product.copy(id = productId))
        assertTrue(products.getAllProducts().first().isEmpty())

        val expenses = db.expenseDao()
        val expense = Expense(0, "rent", "shop", 500.0, 77L, "BANK", "R-1", "march")
        val expenseId = expenses.insertExpense(expense)
        expenses.updateExpense(expense.copy(id = expenseId, amount = 550.0))
        assertEquals(listOf(expense.copy(id = expenseId, amount = 550.0)), expenses.getAllExpenses().first())
        // The same holds for expenses: the copy with the old amount of 500 still deletes the row
        // stored at 550.
        expenses.deleteExpense(expense.copy(id = expenseId))
        assertTrue(expenses.getAllExpenses().first().isEmpty())
    }

    @Test
    fun deletingACustomerCascadesToItsRows() = runBlocking {
        val keptId = db.customerDao().insertCustomer(customer(1))
        val goneId = db.customerDao().insertCustomer(customer(2))
        // Both customers get one row in every child table, so the checks can tell a per-customer
        // cascade from a blanket delete.
        for (customerId in listOf(keptId, goneId)) {
            val contractId = db.contractDao().insertContract(contract(customerId, 1))
            db.installmentDao().insertInstallment(Installment(contractId = contractId, customerId = customerId, installmentNumber = 1, dueDate = 5L, originalAmount = 10.0))
            db.paymentDao().insertPayment(PaymentRecord(receiptNumber = "R", contractId = contractId, customerId = customerId, amount = 10.0))
            db.installmentContractDao().insertInstallmentContract(InstallmentContract(totalAmount = 10.0, installmentsCount = 1, monthlyInstallmentAmount = 10.0, customerId = customerId))
        }

        // Only the second customer is deleted; afterwards every table must hold exactly the kept
        // customer's rows.
        db.customerDao().deleteCustomer(customer(2).copy(id = goneId))

        assertEquals(listOf(keptId), db.customerDao().getAllCustomers().first().map { it.id })
        assertEquals(listOf(keptId), db.contractDao().getAllContracts().first().map { it.customerId })
        assertEquals(listOf(keptId), db.installmentDao().getAllInstallments().first().map { it.customerId })
        assertEquals(listOf(keptId), db.paymentDao().getAllPayments().first().map { it.customerId })
        assertEquals(listOf(keptId), db.installmentContractDao().getAllInstallmentContracts().first().map { it.customerId })
    }
}
