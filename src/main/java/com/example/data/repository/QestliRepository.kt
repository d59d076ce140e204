/*
 * Provides one access point over the Room database for customers, contracts, installments,
 * payments, products, expenses, settings and installment contracts. Reads return Room flows or
 * suspend lookups; contract and settings reads pass through a mapping that zeroes every late-fee
 * field, and settings writes are zeroed the same way. A dashboard flow combines four of these
 * flows into running totals. Saving a new installment contract also generates its monthly schedule
 * in the same transaction. ensureMonthlyInstallmentsForContract can later backfill a schedule for
 * a contract that has none.
 */
package com.example.data.repository

import androidx.room.withTransaction
import com.example.data.local.AppDatabase
import com.example.data.local.ContractDao
import com.example.data.local.CustomerDao
import com.example.data.local.ExpenseDao
import com.example.data.local.InstallmentContractDao
import com.example.data.local.InstallmentDao
import com.example.data.local.PaymentDao
import com.example.data.local.ProductDao
import com.example.data.local.SettingsDao
import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.DashboardStats
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class QestliRepository(private val database: AppDatabase) {

    /**
     * All DAOs come from the one database instance, so withTransaction on that database covers
     * writes made through any of them.
     */
    private val customerDao = database.customerDao()
    private val contractDao = database.contractDao()
    private val installmentDao = database.installmentDao()
    private val paymentDao = database.paymentDao()
    private val productDao = database.productDao()
    private val settingsDao = database.settingsDao()
    private val expenseDao = database.expenseDao()
    private val installmentContractDao = database.installmentContractDao()

    // toggle addition of late fees off by forcing fee to zero
    private fun Contract.withoutLateFee(): Contract =
        copy(lateFeeType = "NONE", lateFeeAmount = 0.0)

    val allCustomers: Flow<List<Customer>> = customerDao.getAllCustomers()
    /**
     * Every contract emitted here has its late-fee type and amount replaced. Screens reading
     * through this repository therefore never see a stored late fee.
     */
    val allContracts: Flow<List<Contract>> = contractDao.getAllContracts().map { contracts ->
        contracts.map { it.withoutLateFee() }
    }
    val allInstallments: Flow<List<Installment>> = installmentDao.getAllInstallments()
    val allInstallmentContracts: Flow<List<InstallmentContract>> = installmentContractDao.getAllInstallmentContracts()
    val allInstallmentContractsWithCustomer: Flow<List<InstallmentContractWithCustomer>> =
        installmentContractDao.getAllInstallmentContractsWithCustomer()
    val allPayments: Flow<List<PaymentRecord>> = paymentDao.getAllPayments()
    val allProducts: Flow<List<Product>> = productDao.getAllProducts()
    val allExpenses: Flow<List<Expense>> = expenseDao.getAllExpenses()
    /**
     * A missing settings row stays null in this flow. getSettings instead substitutes default
     * settings.
     */
    val settingsFlow: Flow<ShopSettings?> = settingsDao.getSettingsFlow().map { settings ->
        settings?.copy(lateFeeRate = 0.0)
    }

    // Dashboard calculations
    val dashboardStats: Flow<DashboardStats> = combine(
        allCustomers,
        allContracts,
        allInstallments,
        allPayments
    ) { customers, contracts, installments, payments ->
        val activeContracts = contracts.count { !it.isCompleted }
        // These running sums are recomputed from scratch on every emission. combine emits only
        // after all four flows have produced a value, then again whenever any one of them changes.
        var totalContractSales = 0.0
        var totalRemainingOutstanding = 0.0
        
        // Sales count every contract, completed or not. Outstanding counts only open ones: a
        // completed contract with a remainingAmount of 50.0 adds to sales but not to outstanding.
        contracts.forEach { contract ->
            totalContractSales += contract.totalAmount
            if (!contract.isCompleted) {
                totalRemainingOutstanding += contract.remainingAmount
            }
        }

        // Today's collections (sum of paid records today)
        val todayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // todayStart is local midnight in the device's default time zone. Any payment stamped at
        // or after it counts, including one dated later than now.
        val todayCollections = payments.filter { it.paymentDate >= todayStart }.sumOf { it.amountPaid }

        // Summed over every payment record regardless of date, so totalCollections is always at
        // least todayCollections when amounts are non-negative.
        val totalCollections = payments.sumOf { it.amountPaid }

        DashboardStats(
            totalCustomers = customers.size,
            activeContracts = activeContracts,
            totalContractSales = totalContractSales,
            totalRemainingOutstanding = totalRemainingOutstanding,
            todayCollections = todayCollections,
            totalCollections = totalCollections
        )
    }

    fun getContractsForCustomer(customerId: Long): Flow<List<Contract>> =
        contractDao.getContractsForCustomer(customerId).map { list ->
            list.map { it.withoutLateFee() }
        }

    fun getInstallmentsForContract(contractId: Long): Flow<List<Installment>> =
        installmentDao.getInstallmentsForContract(contractId)

    fun getInstallmentsForCustomer(customerId: Long): Flow<List<Installment>> =
        installmentDao.getInstallmentsForCustomer(customerId)

    fun getPaymentsForCustomer(customerId: Long): Flow<List<PaymentRecord>> =
        paymentDao.getPaymentsForCustomer(customerId)

    fun getPaymentsForContract(contractId: Long): Flow<List<PaymentRecord>> =
        paymentDao.getPaymentsForContract(contractId)

    suspend fun getCustomerById(id: Long): Customer? = customerDao.getCustomerById(id)

    suspend fun getContractById(id: Long): Contract? =
        contractDao.getContractById(id)?.withoutLateFee()

    suspend fun getSettings(): ShopSettings {
        // When no settings row exists, a default ShopSettings is returned instead of null. Either
        // way the late-fee rate is reported as 0.0.
        return (settingsDao.getSettings() ?: ShopSettings()).copy(lateFeeRate = 0.0)
    }

    suspend fun updateSettings(settings: ShopSettings) {
        // The rate is zeroed before storing, so whatever the caller passes, the saved late-fee
        // rate is 0.0.
        settingsDao.insertOrUpdateSettings(settings.copy(lateFeeRate = 0.0))
    }

    // CRUD operations for Customers
    suspend fun saveCustomer(customer: Customer): Long {
        // An id of 0 marks an unsaved row. The insert result becomes the new id, while the update
        // path hands back the caller's existing id. The product and expense saves follow the same
        // rule.
        return if (customer.id == 0L) {
            customerDao.insertCustomer(customer)
        } else {
            customerDao.updateCustomer(customer)
            customer.id
        }
    }

    suspend fun deleteCustomer(customer: Customer) {
        customerDao.deleteCustomer(customer)
    }

    // CRUD operations for Products & Expenses
    suspend fun saveProduct(product: Product): Long {
        return if (product.id == 0L) {
            productDao.insertProduct(product)
        } else {
            productDao.updateProduct(product)
            product.id
        }
    }

    suspend fun deleteProduct(product: Product) {
        productDao.deleteProduct(product)
    }

    suspend fun saveExpense(expense: Expense): Long {
        return if (expense.id == 0L) {
            expenseDao.insertExpense(expense)
        } else {
            expenseDao.updateExpense(expense)
            expense.id
        }
    }

    suspend fun deleteExpense(expense: Expense) {
        expenseDao.deleteExpense(expense)
    }

    // Installment contracts
    suspend fun getInstallmentContractById(id: Long): InstallmentContract? =
        installmentContractDao.getInstallmentContractById(id)

    fun getInstallmentContractsForCustomer(customerId: Long): Flow<List<InstallmentContract>> =
        installmentContractDao.getInstallmentContractsForCustomer(customerId)

    fun getMonthlyInstallmentsForContract(contractId: Long): Flow<List<ContractMonthlyInstallment>> =
        installmentContractDao.getMonthlyInstallmentsForContract(contractId)

    private fun buildMonthlyInstallmentsForContract(
        contractId: Long,
        contract: InstallmentContract
    ): List<ContractMonthlyInstallment> {
        // A count of 0 or less is treated as 1, so at least one installment is always produced.
        val months = contract.installmentsCount.coerceAtLeast(1)
        // A positive stored monthly amount wins. Otherwise the total is split evenly: totalAmount
        // 1200.0 over 12 months gives 100.0 each, with no rounding applied to the last row.
        val monthlyAmount = if (contract.monthlyInstallmentAmount > 0.0) {
            contract.monthlyInstallmentAmount
        } else {
            contract.totalAmount / months.toDouble()
        }
        val calendar = Calendar.getInstance().apply { timeInMillis = contract.startDate }
        val installments = mutableListOf<ContractMonthlyInstallment>()

        // The first due date is the start date itself, and each later one is one calendar month
        // after the previous one. Calendar clamps the day to the month's length, and the next step
        // starts from the clamped date: a start of Jan 31 gives Jan 31, Feb 28 (or 29), then Mar
        // 28.
        for (index in 1..months) {
            val dueDate = calendar.timeInMillis
            calendar.add(Calendar.MONTH, 1)

            // Every generated row starts unpaid with no paid date, and installment numbers run
            // from 1 to months.
            installments.add(
                ContractMonthlyInstallment(
                    contractId = contractId,
                    installmentNumber = index,
                    dueDate = dueDate,
                    amount = monthlyAmount,
                    isPaid = false,
                    paidDate = null
                )
            )
        }

        return installments
    }

    suspend fun saveInstallmentContract(contract: InstallmentContract): Long {
        // Inserting the contract and inserting its schedule share one transaction, so a failure in
        // either rolls both back.
        return database.withTransaction {
            val isNew = contract.id == 0L
            val contractId = if (isNew) {
                installmentContractDao.insertInstallmentContract(contract)
            } else {
                installmentContractDao.updateInstallmentContract(contract)
                contract.id
            }

            // The schedule is built only on first insert. Updating an existing contract's total,
            // count or start date leaves its stored installment rows unchanged.
            if (isNew) {
                // The id returned by the insert is passed here, because the incoming contract
                // object still carries id 0.
                val installments = buildMonthlyInstallmentsForContract(contractId, contract)
                installmentContractDao.insertMonthlyInstallments(installments)
            }

            contractId
        }
    }

    suspend fun ensureMonthlyInstallmentsForContract(contractId: Long) {
        // This reads synchronously, unlike the flow-returning getMonthlyInstallmentsForContract,
        // so the emptiness check reflects the table at call time.
        val existing = installmentContractDao.getMonthlyInstallmentsForContractSync(contractId)

        // توليد جدول الأقساط وإدخالها للقاعدة حصراً عند وجود عقد جديد بدون أقساط مسبقة
        if (existing.isEmpty()) {
            // If the contract does not exist, the function returns without inserting anything.
            // Calling it again on a contract that already has a schedule also does nothing.
            val contract = installmentContractDao.getInstallmentContractById(contractId) ?: return

            // The same builder is used here as in saveInstallmentContract, so a backfilled
            // schedule matches one created on first save.
            val installments = buildMonthlyInstallmentsForContract(contractId, contract)
            installmentContractDao.insertMonthlyInstallments(installments)
        }
    }

}
