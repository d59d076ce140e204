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
import com.example.data.local.DemoDataSeeder
import com.example.data.local.ExpenseDao
import com.example.data.local.InstallmentContractDao
import com.example.data.local.InstallmentDao
import com.example.data.local.PaymentDao
import com.example.data.local.ProductDao
import com.example.data.local.SettingsDao
import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.CustomerRating
import com.example.data.model.DashboardStats
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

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
    val installmentContractDao = database.installmentContractDao()

    // toggle addition of late fees off by forcing fee to zero
    fun withoutLateFee(contract: Contract): Contract =
        contract.copy(lateFeeRule = "NONE", lateFeeAmount = 0.0)

    fun getAllCustomers(): Flow<List<Customer>> = customerDao.getAllCustomers()
    /**
     * Every contract emitted here has its late-fee type and amount replaced. Screens reading
     * through this repository therefore never see a stored late fee.
     */
    fun getAllContracts(): Flow<List<Contract>> = contractDao.getAllContracts().map { contracts ->
        contracts.map { withoutLateFee(it) }
    }
    fun getAllInstallments(): Flow<List<Installment>> = installmentDao.getAllInstallments()
    fun getAllInstallmentContracts(): Flow<List<InstallmentContract>> = installmentContractDao.getAllInstallmentContracts()
    fun getAllInstallmentContractsWithCustomer(): Flow<List<InstallmentContractWithCustomer>> =
        installmentContractDao.getAllInstallmentContractsWithCustomer()
    fun getAllPayments(): Flow<List<PaymentRecord>> = paymentDao.getAllPayments()
    fun getAllProducts(): Flow<List<Product>> = productDao.getAllProducts()
    fun getAllExpenses(): Flow<List<Expense>> = expenseDao.getAllExpenses()
    /**
     * A missing settings row stays null in this flow. getSettings instead substitutes default
     * settings.
     */
    fun getSettingsFlow(): Flow<ShopSettings?> = settingsDao.getSettingsFlow().map { settings ->
        settings?.copy(defaultLateFee = 0.0)
    }

    // Dashboard calculations
    fun getDashboardStats(): Flow<DashboardStats> = combine(
        getAllCustomers(),
        getAllContracts(),
        getAllInstallments(),
        getAllPayments()
    ) { customers, contracts, installments, payments ->
        // combine emits only after all four flows have produced a value, then again whenever any
        // one of them changes; the figures are recomputed from scratch on every emission.
        calculateDashboardStats(customers, contracts, installments, payments)
    }

    fun getContractsForCustomer(customerId: Long): Flow<List<Contract>> =
        contractDao.getContractsForCustomer(customerId).map { list ->
            list.map { withoutLateFee(it) }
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
        contractDao.getContractById(id)?.let { withoutLateFee(it) }

    suspend fun getSettings(): ShopSettings {
        // When no settings row exists, a default ShopSettings is returned instead of null. Either
        // way the late-fee rate is reported as 0.0.
        return (settingsDao.getSettings() ?: ShopSettings()).copy(defaultLateFee = 0.0)
    }

    suspend fun updateSettings(settings: ShopSettings) {
        // The rate is zeroed before storing, so whatever the caller passes, the saved late-fee
        // rate is 0.0.
        settingsDao.insertOrUpdateSettings(settings.copy(defaultLateFee = 0.0))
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

    internal fun buildMonthlyInstallmentsForContract(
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
                    installmentContractId = contractId,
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

    /*
     * Reads and writes installment-sale data through four DAOs and turns it into Flows and
     * per-customer summaries. Contract creation inserts the contract first, uses its returned id to
     * build and insert one installment row per period, then optionally lowers the stock of a product
     * matched by name. The customer summary combines three customer flows and recomputes totals,
     * overdue figures and a rating whenever any of them emits, measuring lateness against the start of
     * the current day. The status strings "PAID", "OVERDUE" and "UPCOMING" are shared by creation and
     * summary, so both must stay in step.
     */
    // Installment Contracts
    suspend fun toggleMonthlyInstallmentPaidStatus(installmentId: Long, isPaid: Boolean) {
        // Marking as paid stamps the current time; marking as unpaid passes null as the paid time
        // along with the flag.
        val paidAt = if (isPaid) System.currentTimeMillis() else null
        installmentContractDao.updateMonthlyInstallmentStatus(installmentId, isPaid, paidAt)
    }
    suspend fun deleteInstallmentContract(contract: InstallmentContract) {
        installmentContractDao.deleteInstallmentContract(contract)
    }

    // Contracts & Installments
    fun getAuditedInstallments(): Flow<List<Installment>> {
        return getAllInstallments()
    }

    fun getCustomerFinancialSummary(customerId: Long): Flow<CustomerFinancialSummary> {
        // combine emits only after each of the three flows has emitted once, then recomputes the
        // whole summary on every later emission from any of them.
        return combine(
            getContractsForCustomer(customerId),
            getInstallmentsForCustomer(customerId),
            getPaymentsForCustomer(customerId)
        ) { contracts, installments, payments ->
            calculateSummary(contracts, installments, payments)
        }
    }

    private fun calculateSummary(contracts: List<Contract>, installments: List<Installment>, payments: List<PaymentRecord>): CustomerFinancialSummary {
        val totalContractAmount = contracts.sumOf { it.totalAmount }
        
        // Down payments are not part of the installment records, so they are added to the installment payments.
        val totalPaidAmount = contracts.sumOf { it.downPayment } + installments.sumOf { it.paidAmount }
        
        // Only unpaid installments add to the balance, so a paid row's remainingAmount never
        // counts here.
        val remainingAmount = installments.filter { it.status != "PAID" }.sumOf { it.remainingAmount }
        val installmentsPaidCount = installments.count { it.status == "PAID" }
        val installmentsUnpaidCount = installments.count { it.status != "PAID" }

        // Midnight of the current day in the default time zone, so an installment due earlier
        // today is not yet overdue.
        val todayStart = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        // An installment is overdue when it is unpaid and either already marked OVERDUE or due
        // before today's midnight.
        val overdueInstallments = installments.filter { it.status != "PAID" && (it.status == "OVERDUE" || it.dueDate < todayStart) }
        val overdueCount = overdueInstallments.size
        val overdueAmount = overdueInstallments.sumOf { it.remainingAmount }
        // Whole days between due date and midnight, truncated, so a due date 3.5 days back gives
        // 3; the result is clamped to 0, which is also the value when nothing is overdue.
        val maxDaysOverdue = (overdueInstallments.maxOfOrNull { 
            ((todayStart - it.dueDate) / (1000 * 60 * 60 * 24)).toInt()
        } ?: 0).coerceAtLeast(0)

        // Upcoming means unpaid and due today or later; the earliest one supplies the next date
        // and amount, which become null and 0.0 when there is none.
        val upcomingInstallments = installments.filter { it.status != "PAID" && it.dueDate >= todayStart }
        val nextInstallment = upcomingInstallments.minByOrNull { it.dueDate }

        // Checked in order: one row 20 days late, or two overdue rows, gives DEFAULTED; a single
        // row 3 days late gives OCCASIONALLY_LATE; nothing overdue gives COMMITTED.
        val rating = when {
            maxDaysOverdue > 15 || overdueCount >= 2 -> CustomerRating.DEFAULTED
            overdueCount == 1 || maxDaysOverdue > 0 -> CustomerRating.OCCASIONALLY_LATE
            else -> CustomerRating.COMMITTED
        }

        return CustomerFinancialSummary(
            totalPurchased = totalContractAmount,
            totalPaid = totalPaidAmount,
            totalRemaining = remainingAmount,
            paidInstallmentsCount = installmentsPaidCount,
            remainingInstallmentsCount = installmentsUnpaidCount,
            overdueInstallmentsCount = overdueCount,
            nextInstallmentDate = nextInstallment?.dueDate,
            nextInstallmentAmount = nextInstallment?.remainingAmount ?: 0.0,
            overdueAmount = overdueAmount,
            maxOverdueDays = maxDaysOverdue,
            rating = rating
        )
    }

    suspend fun createContract(
        contract: Contract, 
        customInstallmentSchedules: List<Pair<Long, Double>>? = null,
        prePaidCount: Int = 0,
        deductStock: Boolean = true,
        fixedInstallmentAmount: Double? = null
    ): Long {
        // The contract is inserted before any installment because every installment row needs the
        // returned contractId.
        val contractId = contractDao.insertContract(withoutLateFee(contract))
        val installments = mutableListOf<Installment>()
        val count = contract.installmentsCount
        val remaining = contract.remainingAmount
        // Even split of the financed remainder, so 900 over 3 gives 300 each; a count of zero
        // produces no rows because the loop below is empty.
        val baseInstallmentAmount = if (count > 0) remaining / count else 0.0
        
        // At least one installment always stays unpaid: with 6 installments a request for 10
        // pre-paid becomes 5, and a negative request becomes 0.
        val validPrePaid = prePaidCount.coerceIn(0, maxOf(0, count - 1))

        // Set first installment date. If there are pre-paid installments, set the first installment date accordingly in the past
        // so that the scheduled installments align properly with the provided firstInstallmentDate.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = contract.firstInstallmentDate }
        
        // Rewinds one period per pre-paid installment, so with a monthly interval and 2 pre-paid,
        // installments 1 and 2 fall two and one months before firstInstallmentDate and installment
        // 3 lands on it.
        if (validPrePaid > 0) {
            for (i in 1..validPrePaid) {
                when (contract.installmentInterval) {
                    "WEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, -7)
                    "BIWEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, -14)
                    else -> cal.add(java.util.Calendar.MONTH, -1)
                }
            }
        }

        val todayStart = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        for (i in 1..count) {
            val dueDate: Long
            val amount: Double
            
            // Custom entries supply both date and amount for the first installments; the calendar
            // only advances on the other branch.
            if (customInstallmentSchedules != null && i <= customInstallmentSchedules.size) {
                dueDate = customInstallmentSchedules[i - 1].first
                amount = customInstallmentSchedules[i - 1].second
            } else {
                dueDate = cal.timeInMillis
                // With a fixed amount the last installment takes the rounding difference: 1000
                // over 3 at 333.33 gives a final 1000 - 666.66 = 333.34, rounded to two decimals.
                amount = if (fixedInstallmentAmount != null) {
                    if (i == count) {
                        val remainder = remaining - (fixedInstallmentAmount * (count - 1))
                        Math.round(remainder * 100.0) / 100.0
                    } else {
                        fixedInstallmentAmount
                    }
                } else {
                    baseInstallmentAmount
                }
                
                when (contract.installmentInterval) {
                    "WEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, 7)
                    "BIWEEKLY" -> cal.add(java.util.Calendar.DAY_OF_YEAR, 14)
                    else -> cal.add(java.util.Calendar.MONTH, 1)
                }
            }
            
            val isPrePaid = i <= validPrePaid
            // Pre-paid takes priority over the date check; otherwise a date before today's
            // midnight is stored as OVERDUE at creation time.
            val status = if (isPrePaid) "PAID" else if (dueDate < todayStart) "OVERDUE" else "UPCOMING"

            installments.add(
                Installment(
                    contractId = contractId,
                    customerId = contract.customerId,
                    installmentNumber = i,
                    dueDate = dueDate,
                    originalAmount = amount,
                    paidAmount = if (isPrePaid) amount else 0.0,
                    remainingAmount = if (isPrePaid) 0.0 else amount,
                    status = status,
                    notes = if (isPrePaid) "مسدد قبل التسجيل" else ""
                )
            )
        }
        // All rows are written in one batch call after the loop finishes.
        installmentDao.insertInstallments(installments)

        // Deduct product stock only if permitted
        if (deductStock) {
            // Takes a single snapshot of the product list instead of observing it; first()
            // suspends until the flow emits once.
            val allProducts = productDao.getAllProducts().first()
            // Matching uses the trimmed, case-insensitive name and only the first hit; stock drops
            // by one but never below zero, and a missing product leaves all stock untouched.
            val matchedProduct = allProducts.find { it.name.trim().equals(contract.productName.trim(), ignoreCase = true) }
            if (matchedProduct != null && matchedProduct.stockQuantity > 0) {
                productDao.updateProduct(matchedProduct.copy(stockQuantity = matchedProduct.stockQuantity - 1))
            }
        }

        return contractId
    }

    /*
     * Deletes, replaces and edits stored contracts through the DAOs. Deletion and replacement each run
     * inside one database transaction, so their row removals and inserts commit together or not at
     * all.
     */

    /**
     * Silently does nothing when no contract has this id. Installments and payments for the
     * contract are removed before the contract row.
     */
    suspend fun deleteContractOnly(contractId: Long) {
        database.withTransaction {
            val contract = contractDao.getContractById(contractId) ?: return@withTransaction
            installmentDao.deleteInstallmentsForContract(contractId)
            paymentDao.deletePaymentsForContract(contractId)
            contractDao.deleteContract(contract)
        }
    }

    /**
     * Reads the count outside any transaction.
     */
    suspend fun countPaymentsForContract(contractId: Long): Int = paymentDao.countPaymentsForContract(contractId)

    suspend fun replaceContract(old: Contract, updated: Contract, prePaidCount: Int): Boolean {
        return database.withTransaction {
            // A contract that already has payments cannot be replaced
            val paymentCount = paymentDao.countPaymentsForContract(old.id)
            // Returns false with nothing deleted, so a contract with any payment is never
            // replaced.
            if (paymentCount > 0) return@withTransaction false

            installmentDao.deleteInstallmentsForContract(old.id)
            contractDao.deleteContract(old)

            // Keep the identity and original dates of the replaced contract
            val fixed = updated.copy(
                id = old.id,
                contractNumber = old.contractNumber,
                startDate = old.startDate,
                createdAt = old.createdAt
            )
            // The rebuilt contract keeps the old row's id; for example, old id 7 and updated id 0
            // still yields id 7.
            createContract(fixed, null, prePaidCount, false)
            true
        }
    }

    suspend fun updateContractInfo(
        contractId: Long,
        productName: String,
        serialOrImei: String,
        notes: String
    ) {
        // Runs outside a transaction. Each given value replaces the stored one.
        val contract = contractDao.getContractById(contractId) ?: return
        contractDao.updateContract(contract.copy(
            productName = productName,
            serialOrImei = serialOrImei,
            contractNotes = notes
        ))
    }

    /*
     * Records a payment and spreads its amount over a contract's unpaid installments, then recomputes
     * the contract's remaining balance and status. recordPayment inserts the PaymentRecord first,
     * takes one snapshot of the contract's installments from the DAO flow, and writes each installment
     * it touches. It then reads the installments again so that the contract totals reflect those
     * writes.
     */
suspend fun recordPayment(
        contractId: Long,
        customerId: Long,
        targetInstallmentId: Long?,
        amount: Double,
        paymentMethod: String,
        referenceNumber: String,
        notes: String
    ): PaymentRecord {
        // The receipt number joins the current date as yyyyMMdd with a random number from 1000 to
        // 9999.
        val dateStr = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ENGLISH).format(java.util.Date())
        val randomNum = (1000..9999).random()
        val receiptNo = "REC-$dateStr-$randomNum"

        val paymentRecord = PaymentRecord(
            receiptNumber = receiptNo,
            contractId = contractId,
            customerId = customerId,
            installmentId = targetInstallmentId,
            amount = amount,
            paymentDate = System.currentTimeMillis(),
            paymentMethod = paymentMethod,
            referenceNumber = referenceNumber,
            notes = notes
        )
        paymentDao.insertPayment(paymentRecord)

        // Attempt to match the payment to installments
        val unpaidInstallments = installmentDao.getInstallmentsForContract(contractId)
            .first()
            .filter { it.status != "PAID" }
            .sortedBy { it.dueDate }

        var remainingPayment = amount

        // If payment chosen for a specific installment, process it first
        val targetInstallmentsOrder = if (targetInstallmentId != null) {
            // If the target is not among the unpaid installments, because it is already PAID or
            // belongs elsewhere, the plain due-date order is used.
            val selected = unpaidInstallments.find { it.id == targetInstallmentId }
            if (selected != null) {
                // The chosen installment moves to the front and the others keep their due-date
                // order, so any surplus flows on to the earliest remaining dues.
                listOf(selected) + unpaidInstallments.filter { it.id != targetInstallmentId }
            } else unpaidInstallments
        } else {
            unpaidInstallments
        }

        for (inst in targetInstallmentsOrder) {
            // The loop stops once the payment is used up.
            if (remainingPayment <= 0) break
            val unpaidRemaining = inst.remainingAmount
            
            // For example, a 500 payment against an installment with 300 remaining marks it PAID
            // and carries 200 on to the next installment.
            if (remainingPayment >= unpaidRemaining) {
                // Consumes this installment entirely
                val updated = inst.copy(
                    paidAmount = inst.originalAmount,
                    remainingAmount = 0.0,
                    status = "PAID",
                    paidDate = System.currentTimeMillis(),
                    lateDaysCount = 0
                )
                installmentDao.updateInstallment(updated)
                remainingPayment -= unpaidRemaining
            } else {
                // Partial payment on this installment
                val newPaid = inst.paidAmount + remainingPayment
                // The new remaining amount is the original minus everything paid so far. For
                // example, with an original of 400, 100 already paid and 200 applied now, paid
                // becomes 300 and 100 remains.
                val newRem = inst.originalAmount - newPaid
                val updated = inst.copy(
                    paidAmount = newPaid,
                    remainingAmount = newRem,
                    status = "PARTIAL",
                    paidDate = System.currentTimeMillis()
                )
                installmentDao.updateInstallment(updated)
                remainingPayment = 0.0
            }
         }

        // Check if there are still unpaid installments
        val freshInstallments = installmentDao.getInstallmentsForContract(contractId).first()
        // all() is true on an empty list, so a contract with no installments is marked PAID_OFF.
        val isPaidOff = freshInstallments.all { it.status == "PAID" }

        // Update the master contract
        val activeContract = contractDao.getContractById(contractId)
        // If the contract is not found, the installment updates stay in place and the contract is
        // left unchanged.
        if (activeContract != null) {
            // Paid installments add 0, so this sums only what is still owed.
            val newTotalRem = freshInstallments.sumOf { it.remainingAmount }
            val newStatus = if (isPaidOff) "PAID_OFF" else "ACTIVE"
            contractDao.updateContract(
                activeContract.copy(
                    remainingAmount = newTotalRem,
                    status = newStatus
                )
            )
         }

        // Returns the object built above, not a row read back from the DAO.
        return paymentRecord
      }

    /*
     * Runs contract-level operations over the contract, installment and payment DAOs, and checks JSON
     * backups before any restore. Early payoff and rescheduling both take one snapshot of a contract's
     * installments and drop those whose status is "PAID". They then write each changed row back one
     * call at a time, and this class does not group those writes into one transaction. Demo reset and
     * clearing hand the database to DemoDataSeeder. Backup inspection only reads the JSON and returns
     * a count summary, or null on any failure.
     */
    // --- Early Payoff ---
    suspend fun earlyPayoffContract(
        contractId: Long,
        discountAmount: Double,
        paymentMethod: String,
        notes: String?
    ): PaymentRecord? {
        // An unknown contract id returns null before anything is written.
        val currentContract = contractDao.getContractById(contractId) ?: return null
        
        // Get all installments that are not yet paid
        val installments = installmentDao.getInstallmentsForContract(contractId).first()
        val unpaidInstallments = installments.filter { it.status != "PAID" }
        
        // Sum of remaining balances
        val sumRemaining = unpaidInstallments.sumOf { it.remainingAmount }
        // Example: remaining amounts 300 and 200 with a discount of 50 give 450; a discount of 600
        // would give -100, clamped to 0.
        val finalPaymentAmount = (sumRemaining - discountAmount).coerceAtLeast(0.0)

        // Mark all as paid in DB
        unpaidInstallments.forEach { inst ->
            val updated = inst.copy(
                paidAmount = inst.originalAmount,
                remainingAmount = 0.0,
                status = "PAID",
                paidDate = System.currentTimeMillis(),
                notes = if (discountAmount > 0) "سداد معجل بخصم $discountAmount ج.م" else "سداد معجل"
            )
            installmentDao.updateInstallment(updated)
        }

        // Update contract status and clear its outstanding balance
        val updatedContract = currentContract.copy(remainingAmount = 0.0, status = "PAID_OFF")
        // The contract is closed after its installments are written, so if this update fails the
        // installments are already marked paid.
        contractDao.updateContract(updatedContract)

        // Create final clearance record
        val receiptNum = "REC-EARLY-" + SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Date()) + "-" + (100..999).random()
        val payment = PaymentRecord(
            receiptNumber = receiptNum,
            contractId = contractId,
            customerId = currentContract.customerId,
            amount = finalPaymentAmount,
            paymentDate = System.currentTimeMillis(),
            paymentMethod = paymentMethod,
            notes = "سداد معجل وإقفال العقد بالكامل (خصم: $discountAmount ج.م) - $notes"
        )
        paymentDao.insertPayment(payment)

        // Returns the record as built here; the value of insertPayment is not read back.
        return payment
    }

    // --- Reschedule/Extend Contracts ---
    suspend fun rescheduleContract(
        contractId: Long,
        shiftMonths: Int,
        newInstallmentCount: Int? = null
    ) {
        val installments = installmentDao.getInstallmentsForContract(contractId).first()
        // Sorting by dueDate keeps the installments in their original order when they get new
        // dates.
        val unpaidInstallments = installments.filter { it.status != "PAID" }.sortedBy { it.dueDate }
        
        // With nothing unpaid there is nothing to move.
        if (unpaidInstallments.isEmpty()) return

        // Start from the earliest unpaid due date shifted by the requested months,
        // then place each following installment one month after the previous one
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = unpaidInstallments.first().dueDate
        // Example: the earliest unpaid installment, due 15 January, with shiftMonths 2 starts at
        // 15 March, and the next ones get 15 April and 15 May. Calendar clamps the day of month,
        // so 31 January plus one month becomes the last day of February, and later months continue
        // from that day.
        calendar.add(Calendar.MONTH, shiftMonths)
        
        unpaidInstallments.forEach { inst ->
            val rescheduled = inst.copy(
                dueDate = calendar.timeInMillis,
                status = "UPCOMING",
                lateDaysCount = 0
            )
            installmentDao.updateInstallment(rescheduled)
            calendar.add(Calendar.MONTH, 1)
        }
    }

    // --- Demo Data ---
    suspend fun resetDemoData() {
        DemoDataSeeder.clearAllData(database)
        DemoDataSeeder.seedDatabase(database)
    }

    suspend fun clearAllData() {
        DemoDataSeeder.clearAllData(database)
    }

    // --- Backup ---
    fun inspectJsonBackup(jsonString: String): BackupPreview? {
        // Every failed require, missing key or wrong JSON type throws, and the catch turns it into
        // null.
        return try {
            val rootObj = JSONObject(jsonString)
            // optString returns an empty string when "app" is absent, so a file without this
            // marker fails.
            require(rootObj.optString("app") == "Qestli")
            val version = rootObj.optInt("version", 1)
            // A missing version defaults to 1; only 1 and 2 are accepted.
            require(version in 1..2)

            val listNames = listOf(
                "customers", "contracts", "installments", "payments", "products", "expenses"
            )
            // Both versions must contain these six arrays.
            listNames.forEach { key ->
                require(rootObj.optJSONArray(key) != null)
            }

            // Version 2 also requires the two installment-contract arrays; version 1 may leave
            // them out.
            if (rootObj.optInt("version", 1) == 2) {
                require(rootObj.optJSONArray("installmentContracts") != null)
                require(rootObj.optJSONArray("contractMonthlyInstallments") != null)
            }

            val allListNames = listOf(
                "customers", "contracts", "installments", "payments", "products", "expenses",
                "installmentContracts", "contractMonthlyInstallments"
            )
            // Any listed key that is present, including the optional ones in version 1, must hold
            // an array rather than some other type.
            allListNames.forEach { key ->
                if (rootObj.has(key)) require(rootObj.optJSONArray(key) != null)
            }

            val customerIds = inspectJsonBackupIds(rootObj, "customers")
            val contractIds = inspectJsonBackupIds(rootObj, "contracts")
            val installmentIds = inspectJsonBackupIds(rootObj, "installments")
            // This is an empty set when the array is absent, as in a version 1 file.
            val installmentContractIds = inspectJsonBackupIds(rootObj, "installmentContracts")

            // Runs the id checks on every present table, including payments, products, expenses
            // and contractMonthlyInstallments. The results are discarded, so this only makes bad
            // ids throw.
            allListNames.forEach { key ->
                if (rootObj.has(key)) inspectJsonBackupIds(rootObj, key)
            }

            // Each call gets a child table, its reference field and the parent table's id set;
            // some calls also pass true.
            inspectJsonBackupCheckRefs(rootObj, "contracts", "customerId", customerIds)
            inspectJsonBackupCheckRefs(rootObj, "installments", "contractId", contractIds)
            inspectJsonBackupCheckRefs(rootObj, "installments", "customerId", customerIds)
            inspectJsonBackupCheckRefs(rootObj, "payments", "contractId", contractIds)
            inspectJsonBackupCheckRefs(rootObj, "payments", "customerId", customerIds)
            inspectJsonBackupCheckRefs(rootObj, "payments", "installmentId", installmentIds, true)
            inspectJsonBackupCheckRefs(rootObj, "installmentContracts", "customerId", customerIds, true)
            inspectJsonBackupCheckRefs(rootObj, "contractMonthlyInstallments", "installmentContractId", installmentContractIds)

            if (rootObj.has("customers") || rootObj.has("contracts") ||
                rootObj.has("installments") || rootObj.has("payments") ||
                rootObj.has("products") || rootObj.has("expenses") ||
                rootObj.has("installmentContracts") || rootObj.has("settings")) {
                // Each count is its array's length, or 0 where an optional array is absent;
                // exportedAt defaults to 0.
                BackupPreview(
                    version = rootObj.optInt("version", 1),
                    exportedAt = rootObj.optLong("exportedAt", 0L),
                    customersCount = rootObj.optJSONArray("customers")?.length() ?: 0,
                    contractsCount = rootObj.optJSONArray("contracts")?.length() ?: 0,
                    installmentsCount = rootObj.optJSONArray("installments")?.length() ?: 0,
                    paymentsCount = rootObj.optJSONArray("payments")?.length() ?: 0,
                    productsCount = rootObj.optJSONArray("products")?.length() ?: 0,
                    expensesCount = rootObj.optJSONArray("expenses")?.length() ?: 0,
                    installmentContractsCount = rootObj.optJSONArray("installmentContracts")?.length() ?: 0,
                    hasSettings = rootObj.has("settings") && !rootObj.isNull("settings")
                )
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    // Collects the ids of a table's rows, requiring each id to be positive and unique
    private fun inspectJsonBackupIds(json: JSONObject, table: String): Set<Long> {
        // An absent table gives an empty set without error.
        val array = json.optJSONArray(table) ?: return emptySet()
        val ids = LinkedHashSet<Long>()
        for (i in 0 until array.length()) {
            // getJSONObject and getLong throw if an element is not an object or has no numeric id.
            val id = array.getJSONObject(i).getLong("id")
            // add returns false on a duplicate, so ids 1, 2, 2 fail at the third element; zero or
            // negative ids also fail.
            require(id > 0L && ids.add(id))
        }
        // LinkedHashSet keeps the ids in file order.
        return ids
    }

    // Requires each row's reference field to name an id of the parent table; with nullable set, a
    // missing or null reference is allowed too
    private fun inspectJsonBackupCheckRefs(
        json: JSONObject,
        table: String,
        field: String,
        parentIds: Set<Long>,
        nullable: Boolean = false
    ) {
        val array = json.optJSONArray(table) ?: return
        for (i in 0 until array.length()) {
            val row = array.getJSONObject(i)
            if (nullable && (!row.has(field) || row.isNull(field))) continue
            require(row.getLong(field) in parentIds)
        }
    }

    /*
     * Builds one pretty-printed JSON backup of the shop's local Room data, and passes each DAO's list
     * stream through for the rest of the app. QestliRepository holds one DAO per table plus the
     * AppDatabase. The public Flow properties simply pass each DAO's list query through.
     * exportJsonBackup reads a one-time snapshot of every table and the settings row inside a single
     * database transaction. It maps that snapshot field by field into a root JSONObject that holds app
     * metadata, a settings object and one array per table, then returns it as text. Nothing is written
     * back to the database.
     */
    // ── JSON BACKUP EXPORT ──
    suspend fun exportJsonBackup(): String = database.withTransaction {
        // All reads run inside database.withTransaction, so the lists reflect one database state
        // and not changes made between reads. Each DAO Flow is consumed with first(), which takes
        // its current list and stops collecting, so the export is a snapshot rather than a live
        // stream.
        val customers = customerDao.getAllCustomers().first()
        val contracts = contractDao.getAllContracts().first()
        val installments = installmentDao.getAllInstallments().first()
        val payments = paymentDao.getAllPayments().first()
        val products = productDao.getAllProducts().first()
        val expenses = expenseDao.getAllExpenses().first()
        val installmentContracts = installmentContractDao.getAllInstallmentContracts().first()
        val monthlyInstallments = installmentContractDao.getAllMonthlyInstallments().first()
        // If no settings row exists, a default ShopSettings() is exported instead, so the settings
        // object is always present in the output.
        val settings = settingsDao.getSettings() ?: ShopSettings()

        val rootObj = JSONObject().apply {
            put("app", "Qestli")
            put("version", 2)
            // exportedAt is the wall-clock time of this call in epoch milliseconds, while app and
            // version are fixed values written into every backup.
            put("exportedAt", System.currentTimeMillis())

            // Shop Settings
            val settingsObj = JSONObject().apply {
                put("id", settings.id)
                put("shopName", settings.shopName)
                put("shopPhone", settings.shopPhone)
                put("shopAddress", settings.shopAddress)
                put("commercialReg", settings.commercialReg)
                put("defaultProfitRate", settings.defaultProfitRate)
                // defaultLateFee, isPinEnabled and pinCode are written as fixed constants rather
                // than read from settings, so the stored values of those three fields never appear
                // in a backup.
                put("defaultLateFee", 0.0)
                put("defaultGraceDays", settings.defaultGraceDays)
                put("whatsappTemplate", settings.whatsappTemplate)
                put("isPinEnabled", false)
                put("pinCode", "")
                put("isDarkMode", settings.isDarkMode)
            }
            put("settings", settingsObj)

            // Customers Array
            val customersArr = JSONArray().apply {
                // Each customer becomes one object carrying its id; contracts, installments and
                // payments below point back to that id through their customerId fields.
                customers.forEach { c ->
                    put(JSONObject().apply {
                        put("id", c.id)
                        put("fullName", c.fullName)
                        put("phone", c.phone)
                        put("secondaryPhone", c.secondaryPhone)
                        put("nationalId", c.nationalId)
                        put("address", c.address)
                        put("job", c.job)
                        put("guarantorName", c.guarantorName)
                        put("guarantorPhone", c.guarantorPhone)
                        put("guarantorNationalId", c.guarantorNationalId)
                        put("notes", c.notes)
                        put("createdAt", c.createdAt)
                    })
                }
            }
            put("customers", customersArr)

            // Contracts Array
            val contractsArr = JSONArray().apply {
                contracts.forEach { c ->
                    put(JSONObject().apply {
                        put("id", c.id)
                        put("contractNumber", c.contractNumber)
                        // customerId links the contract to an entry in the customers array;
                        // lateFeeRule and lateFeeAmount below are written as the fixed values NONE
                        // and 0.0 for every contract rather than taken from c.
                        put("customerId", c.customerId)
                        put("productName", c.productName)
                        put("productCategory", c.productCategory)
                        put("serialOrImei", c.serialOrImei)
                        put("cashPrice", c.cashPrice)
                        put("downPayment", c.downPayment)
                        put("profitRate", c.profitRate)
                        put("profitType", c.profitType)
                        put("profitAmount", c.profitAmount)
                        put("totalAmount", c.totalAmount)
                        put("remainingAmount", c.remainingAmount)
                        put("installmentsCount", c.installmentsCount)
                        put("installmentInterval", c.installmentInterval)
                        put("startDate", c.startDate)
                        put("firstInstallmentDate", c.firstInstallmentDate)
                        put("lateFeeRule", "NONE")
                        put("lateFeeAmount", 0.0)
                        put("gracePeriodDays", c.gracePeriodDays)
                        put("contractNotes", c.contractNotes)
                        put("status", c.status)
                        put("createdAt", c.createdAt)
                    })
                }
            }
            put("contracts", contractsArr)

            // Installments Array
            val installmentsArr = JSONArray().apply {
                installments.forEach { i ->
                    put(JSONObject().apply {
                        put("id", i.id)
                        put("contractId", i.contractId)
                        put("customerId", i.customerId)
                        put("installmentNumber", i.installmentNumber)
                        put("dueDate", i.dueDate)
                        put("originalAmount", i.originalAmount)
                        put("paidAmount", i.paidAmount)
                        put("remainingAmount", i.remainingAmount)
                        put("status", i.status)
                        // JSONObject.put with a null value removes the key, so paidDate falls back
                        // to JSONObject.NULL to keep the key present: an unpaid installment yields
                        // "paidDate": null, and a paid one yields its stored value. The elvis
                        // branch runs only when paidDate is null, because put returns the non-null
                        // JSONObject.
                        i.paidDate?.let { put("paidDate", it) } ?: put("paidDate", JSONObject.NULL)
                        put("lateDaysCount", i.lateDaysCount)
                        put("notes", i.notes)
                    })
                }
            }
            put("installments", installmentsArr)

            // Payment Records Array
            val paymentsArr = JSONArray().apply {
                payments.forEach { p ->
                    put(JSONObject().apply {
                        put("id", p.id)
                        put("receiptNumber", p.receiptNumber)
                        put("contractId", p.contractId)
                        put("customerId", p.customerId)
                        // installmentId is nullable, so a payment not tied to one installment is
                        // exported with installmentId as JSON null, using the same NULL fallback
                        // as paidDate.
                        p.installmentId?.let { put("installmentId", it) } ?: put("installmentId", JSONObject.NULL)
                        put("amount", p.amount)
                        put("paymentDate", p.paymentDate)
                        put("paymentMethod", p.paymentMethod)
                        put("referenceNumber", p.referenceNumber)
                        put("notes", p.notes)
                    })
                }
            }
            put("payments", paymentsArr)

            // Inventory Products Array
            val productsArr = JSONArray().apply {
                // Products refer to no other table, so each object holds only its own fields and
                // stockQuantity is written exactly as stored.
                products.forEach { p ->
                    put(JSONObject().apply {
                        put("id", p.id)
                        put("name", p.name)
                        put("category", p.category)
                        put("cashPrice", p.cashPrice)
                        put("installmentPrice", p.installmentPrice)
                        put("stockQuantity", p.stockQuantity)
                        put("serialOrImei", p.serialOrImei)
                        put("description", p.description)
                    })
                }
            }
            put("products", productsArr)

            // Expenses Array
            val expensesArr = JSONArray().apply {
                // Expenses likewise reference no customer or contract, so this array stands apart
                // from the linked customer, contract and payment data.
                expenses.forEach { e ->
                    put(JSONObject().apply {
                        put("id", e.id)
                        put("title", e.title)
                        put("category", e.category)
                        put("amount", e.amount)
                        put("expenseDate", e.expenseDate)
                        put("paymentMethod", e.paymentMethod)
                        put("receiptOrRefNumber", e.receiptOrRefNumber)
                        put("notes", e.notes)
                    })
                }
            }
            put("expenses", expensesArr)

            // Installment Contracts Array
            val installmentContractsArr = JSONArray().apply {
                installmentContracts.forEach { c ->
                    put(JSONObject().apply {
                        put("id", c.id)
                        put("totalAmount", c.totalAmount)
                        put("installmentsCount", c.installmentsCount)
                        put("monthlyInstallmentAmount", c.monthlyInstallmentAmount)
                        put("startDate", c.startDate)
                        // customerId on an installment contract is optional; when it is absent it
                        // is exported as JSON null rather than dropped, matching the other
                        // nullable fields.
                        c.customerId?.let { put("customerId", it) } ?: put("customerId", JSONObject.NULL)
                        put("contractNumber", c.contractNumber)
                        put("notes", c.notes)
                        put("createdAt", c.createdAt)
                    })
                }
            }
            put("installmentContracts", installmentContractsArr)

            // Contract Monthly Installments Array
            val monthlyInstallmentsArr = JSONArray().apply {
                // Monthly installments link to the installmentContracts array above through
                // installmentContractId, and they are the only rows read here that no public Flow
                // on this repository exposes.
                monthlyInstallments.forEach { m ->
                    put(JSONObject().apply {
                        put("id", m.id)
                        put("installmentContractId", m.installmentContractId)
                        put("installmentNumber", m.installmentNumber)
                        put("dueDate", m.dueDate)
                        put("amount", m.amount)
                        put("isPaid", m.isPaid)
                        m.paidDate?.let { put("paidDate", it) } ?: put("paidDate", JSONObject.NULL)
                    })
                }
            }
            put("contractMonthlyInstallments", monthlyInstallmentsArr)
        }

        // toString(2) pretty-prints with two spaces per nesting level: the root keys sit at two
        // spaces, and each customer object's fields at six. This text is the value of the
        // transaction block and so the result of exportJsonBackup.
        rootObj.toString(2)
    }

    /*
     * Wraps the customer, contract and installment DAOs behind one class that the rest of the app
     * reads and writes through. Most members pass straight through, with Flow-returning reads and
     * suspend writes. Three methods combine DAOs: checkoutContract writes a contract and then its
     * installments, preloadDemoData seeds data only when there are no customers, and
     * exportContractsCsv takes one snapshot of each table and builds a CSV string. The export joins
     * contracts to customers by customerId and to installments by contractId in memory.
     */
    // Customers Operations
    fun searchCustomers(query: String): Flow<List<Customer>> = customerDao.searchCustomers(query)

    fun getCustomerCountFlow(): Flow<Int> = customerDao.getCustomerCountFlow()

    suspend fun insertCustomer(customer: Customer): Long = customerDao.insertCustomer(customer)

    suspend fun updateCustomer(customer: Customer) = customerDao.updateCustomer(customer)

    // Contracts Operations
    val activeContracts: Flow<List<Contract>> = contractDao.getActiveContracts()

    fun searchContracts(query: String): Flow<List<Contract>> = contractDao.searchContracts(query)

    suspend fun insertContract(contract: Contract) = contractDao.insertContract(contract)

    suspend fun updateContract(contract: Contract) = contractDao.updateContract(contract)

    suspend fun deleteContract(contract: Contract) = contractDao.deleteContract(contract)

    // Installments Operations
    suspend fun insertInstallments(installments: List<Installment>) {
        installmentDao.insertInstallments(installments)
    }

    suspend fun updateInstallment(installment: Installment) = installmentDao.updateInstallment(installment)

    // Checkout & Preloading Data actions
    suspend fun checkoutContract(
        contract: Contract,
        installments: List<Installment>
    ) {
        // The contract goes first, so the installments that carry its id as contractId are written
        // after the row they refer to.
        contractDao.insertContract(contract)
        installmentDao.insertInstallments(installments)
    }

    suspend fun preloadDemoData(
        customers: List<Customer>,
        contracts: List<Contract>,
        installments: List<Installment>
    ) {
        // first() reads the current count once instead of collecting. Seeding runs only when the
        // customer count is zero, so a second call adds nothing, even if contracts or installments
        // already exist.
        val currentCount = customerDao.getCustomerCountFlow().first()
        if (currentCount == 0) {
            customerDao.insertCustomers(customers)
            contractDao.insertContracts(contracts)
            installmentDao.insertInstallments(installments)
        }
    }

    // CSV Report Generator
    suspend fun exportContractsCsv(): String {
        // Wraps a value in double quotes, doubling any quotes inside it
        fun csvEscape(str: String): String {
            // For example, a"b becomes "a""b", so an embedded comma or quote stays inside one
            // column.
            val escaped = str.replace("\"", "\"\"")
            return "\"$escaped\""
        }

        val customers = customerDao.getAllCustomers().first()
        // associateBy keeps the last customer for a repeated id. A contract whose customerId has
        // no match gets the fallback name and an empty phone.
        val customerMap = customers.associateBy { it.id }
        val contracts = contractDao.getAllContracts().first()
        val installments = installmentDao.getAllInstallments().first()
        // A contract with no installments has no entry here and falls back to an empty list below,
        // so its paid total is 0.
        val instGrouped = installments.groupBy { it.contractId }

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. startDate is passed
        // to Date(long), so it is epoch milliseconds.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val sb = StringBuilder()
        // The byte order mark lets spreadsheet programs detect the UTF-8 Arabic header.
        sb.append("\uFEFF") // byte order mark
        sb.append("رقم العقد,اسم العميل,رقم الموبايل,المنتج,السعر الكاش,المقدم,إجمالي العقد,المدفوع,المتبقي,عدد الأقساط,تاريخ البداية,الحالة\n")

        for (c in contracts) {
            val customer = customerMap[c.customerId]
            val insts = instGrouped[c.id] ?: emptyList()
            val totalPaidInst = insts.sumOf { it.paidAmount }
            // For example, two installments paid 300 and 200 plus a down payment of 1000 give
            // 1500.
            val totalPaidOverall = totalPaidInst + c.downPayment
            // Only PAID_OFF and DEFAULTED get their own labels. Any other status, including
            // unexpected ones, gets the default label.
            val statusAr = when (c.status) {
                "PAID_OFF" -> "منتهي السداد"
                "DEFAULTED" -> "متعثر"
                else -> "جاري"
            }

            // The twelve values follow the header order. Text and dates are quoted by csvEscape,
            // while numbers are written unquoted with toString.
            val row = listOf(
                csvEscape(c.contractNumber),
                csvEscape(customer?.fullName ?: "غير معروف"),
                csvEscape(customer?.phone ?: ""),
                csvEscape(c.productName),
                c.cashPrice.toString(),
                c.downPayment.toString(),
                c.totalAmount.toString(),
                totalPaidOverall.toString(),
                c.remainingAmount.toString(),
                c.installmentsCount.toString(),
                csvEscape(sdf.format(Date(c.startDate))),
                csvEscape(statusAr)
            )
            sb.append(row.joinToString(","))
            sb.append("\n")
        }
        return sb.toString()
    }

    /*
     * Restores the app's Room database from a JSON backup string. The import first asks
     * inspectJsonBackup for a preview and refuses backups that report neither records nor settings.
     * Inside one Room transaction it then wipes all data through DemoDataSeeder.clearAllData and
     * reinserts settings, products, customers, contracts, installments, payments, expenses,
     * installment contracts and their monthly installments, in that order. Parents go in before
     * children so that each child's old foreign keys can be translated through maps from backup ids to
     * the ids the DAOs returned, and checked against the set of ids actually inserted in this run. Any
     * exception rolls the whole transaction back and yields false.
     */
    // Reads a JSON backup and writes its records back into the database, in dependency order,
    // inside one transaction. Returns false when the backup is empty or the restore fails.
    suspend fun importJsonBackup(jsonString: String): Boolean {
        // A null preview, or one reporting zero records and no settings, returns false before the
        // database is touched, so the existing data is kept.
        val preview = inspectJsonBackup(jsonString)
        if (preview == null || (preview.totalRecordsCount == 0 && !preview.hasSettings)) {
            return false
        }

        // Any exception thrown below is caught and turned into false, including a JSON parsing
        // error or a failing insert. When it escapes withTransaction first, Room rolls back the
        // clearing step and every insert made so far.
        return try {
            // The string is parsed again here because every record is read from this root object.
            val root = JSONObject(jsonString)
            // Execute full restore inside a Room Transaction
            database.withTransaction {
                // 1. Clear all data
                DemoDataSeeder.clearAllData(database)

                // 2. Import Settings
                if (root.has("settings") && !root.isNull("settings")) {
                    // The settings row is always written with id 1, and each missing key falls
                    // back to the value in a default ShopSettings instance. The unnamed positional
                    // arguments are fixed constants and are not read from the backup.
                    val s = root.getJSONObject("settings")
                    val defaults = ShopSettings()
                    settingsDao.insertOrUpdateSettings(ShopSettings(
                        1,
                        shopName = s.optString("shopName", defaults.shopName),
                        shopPhone = s.optString("shopPhone", defaults.shopPhone),
                        shopAddress = s.optString("shopAddress", defaults.shopAddress),
                        commercialReg = s.optString("commercialReg", defaults.commercialReg),
                        defaultProfitRate = s.optDouble("defaultProfitRate", defaults.defaultProfitRate),
                        0.0,
                        defaultGraceDays = s.optInt("defaultGraceDays", defaults.defaultGraceDays),
                        whatsappTemplate = s.optString("whatsappTemplate", defaults.whatsappTemplate),
                        false,
                        "",
                        isDarkMode = s.optBoolean("isDarkMode", defaults.isDarkMode)
                    ))
                }

                // 3. Import Products
                if (root.has("products")) {
                    // getJSONArray throws if the key holds anything other than an array, which
                    // aborts the whole restore and rolls it back; the same holds for every section
                    // below.
                    val arr = root.getJSONArray("products")
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        // Products keep their backup id, with negative ids clamped to 0. Nothing
                        // later refers to product ids, so no id map is kept.
                        productDao.insertProduct(Product(
                            id = p.optLong("id", 0L).coerceAtLeast(0L),
                            name = p.optString("name"),
                            category = p.optString("category", "\u0623\u062c\u0647\u0632\u0629 \u0643\u0647\u0631\u0628\u0627\u0626\u064a\u0629"),
                            cashPrice = p.optDouble("cashPrice", 0.0),
                            installmentPrice = p.optDouble("installmentPrice", 0.0),
                            stockQuantity = p.optInt("stockQuantity", 1),
                            serialOrImei = p.optString("serialOrImei"),
                            description = p.optString("description")
                        ))
                    }
                }

                // 4. Import Customers & Map IDs
                val customerIdMap = mutableMapOf<Long, Long>()
                // customerIdMap translates backup ids to inserted ids, and generatedCustomerIds
                // records every id actually inserted in this run. Later sections accept a customer
                // reference only if it resolves to an id in this set.
                val generatedCustomerIds = mutableSetOf<Long>()
                if (root.has("customers")) {
                    val arr = root.getJSONArray("customers")
                    for (i in 0 until arr.length()) {
                        val c = arr.getJSONObject(i)
                        // Negative backup ids are clamped to 0, which the mapping step below
                        // treats the same as a missing id.
                        val oldId = c.optLong("id", 0L).coerceAtLeast(0L)
                        val customer = Customer(
                            id = oldId,
                            fullName = c.optString("fullName"),
                            phone = c.optString("phone"),
                            secondaryPhone = c.optString("secondaryPhone"),
                            nationalId = c.optString("nationalId"),
                            address = c.optString("address"),
                            job = c.optString("job"),
                            guarantorName = c.optString("guarantorName"),
                            guarantorPhone = c.optString("guarantorPhone"),
                            guarantorNationalId = c.optString("guarantorNationalId"),
                            notes = c.optString("notes"),
                            createdAt = c.optLong("createdAt", System.currentTimeMillis())
                        )
                        // The id returned by insertCustomer, not the backup id, is what the map
                        // and the set store for child records to use.
                        val newId = customerDao.insertCustomer(customer)
                        // Only positive backup ids are mapped. A customer without an id is still
                        // inserted and its new id is added to the set, but nothing in the backup
                        // can point to it.
                        if (oldId > 0) customerIdMap[oldId] = newId
                        generatedCustomerIds.add(newId)
                    }
                }

                // 5. Import Contracts & Map IDs
                val contractIdMap = mutableMapOf<Long, Long>()
                val generatedContractIds = mutableSetOf<Long>()
                if (root.has("contracts")) {
                    val arr = root.getJSONArray("contracts")
                    for (i in 0 until arr.length()) {
                        val con = arr.getJSONObject(i)
                        val oldId = con.optLong("id", 0L).coerceAtLeast(0L)
                        val oldCustomerId = con.optLong("customerId", 0L)
                        // A reference with no map entry falls through unchanged. For example,
                        // customerId 7 mapped to 7 passes the check below; customerId 99, absent
                        // from the backup's customers, stays 99, is not in generatedCustomerIds,
                        // and the contract is skipped.
                        val newCustomerId = customerIdMap[oldCustomerId] ?: oldCustomerId
                        
                        // Guard Foreign Key: Skip if customer doesn't exist!
                        if (newCustomerId !in generatedCustomerIds) continue

                        // The backup id is reused and only the customer reference is remapped. The
                        // positional values between firstInstallmentDate and gracePeriodDays are
                        // fixed and not read from the backup.
                        val contract = Contract(
                            id = oldId,
                            contractNumber = con.optString("contractNumber"),
                            customerId = newCustomerId,
                            productName = con.optString("productName"),
                            productCategory = con.optString("productCategory", "\u0623\u062c\u0647\u0632\u0629 \u0648\u0645\u0648\u0628\u0627\u064a\u0644\u0627\u062a"),
                            serialOrImei = con.optString("serialOrImei"),
                            cashPrice = con.optDouble("cashPrice", 0.0),
                            downPayment = con.optDouble("downPayment", 0.0),
                            profitRate = con.optDouble("profitRate", 0.0),
                            profitType = con.optString("profitType", "TOTAL_PERCENT"),
                            profitAmount = con.optDouble("profitAmount", 0.0),
                            totalAmount = con.optDouble("totalAmount", 0.0),
                            remainingAmount = con.optDouble("remainingAmount", 0.0),
                            installmentsCount = con.optInt("installmentsCount", 1),
                            installmentInterval = con.optString("installmentInterval", "MONTHLY"),
                            startDate = con.optLong("startDate", System.currentTimeMillis()),
                            firstInstallmentDate = con.optLong("firstInstallmentDate", System.currentTimeMillis()),
                            "NONE",
                            0.0,
                            gracePeriodDays = con.optInt("gracePeriodDays", 3),
                            contractNotes = con.optString("contractNotes"),
                            status = con.optString("status", "ACTIVE"),
                            createdAt = con.optLong("createdAt", System.currentTimeMillis())
                        )
                        val newId = contractDao.insertContract(contract)
                        // As with customers, only positive backup ids enter contractIdMap, while
                        // every inserted id enters generatedContractIds for the checks in the
                        // installment and payment sections.
                        if (oldId > 0) contractIdMap[oldId] = newId
                        generatedContractIds.add(newId)
                    }
                }

                // 6. Import Installments & Map IDs
                val installmentIdMap = mutableMapOf<Long, Long>()
                val generatedInstallmentIds = mutableSetOf<Long>()
                if (root.has("installments")) {
                    val arr = root.getJSONArray("installments")
                    for (i in 0 until arr.length()) {
                        val ins = arr.getJSONObject(i)
                        val oldId = ins.optLong("id", 0L).coerceAtLeast(0L)
                        val oldContractId = ins.optLong("contractId", 0L)
                        val oldCustomerId = ins.optLong("customerId", 0L)
                        
                        // The two parents are remapped independently. The installment is dropped
                        // unless both its contract and its customer were inserted above, so a
                        // contract that was skipped for a missing customer also loses its
                        // installments.
                        val newContractId = contractIdMap[oldContractId] ?: oldContractId
                        val newCustomerId = customerIdMap[oldCustomerId] ?: oldCustomerId
                        
                        if (newContractId !in generatedContractIds || newCustomerId !in generatedCustomerIds) continue

                        // paidDate becomes null when the key is missing, holds JSON null, or holds
                        // a number that is not positive, so a stored 0 is never read as a real
                        // payment time.
                        val paidDateVal = if (ins.isNull("paidDate") || !ins.has("paidDate")) null else 
                            ins.optLong("paidDate", 0L).takeIf { it > 0 }

                        // installmentNumber falls back to the record's array position plus one, so
                        // the third entry with no number becomes 3. Missing dates fall back to the
                        // current clock.
                        val installment = Installment(
                            id = oldId,
                            contractId = newContractId,
                            customerId = newCustomerId,
                            installmentNumber = ins.optInt("installmentNumber", i + 1),
                            dueDate = ins.optLong("dueDate", System.currentTimeMillis()),
                            originalAmount = ins.optDouble("originalAmount", 0.0),
                            paidAmount = ins.optDouble("paidAmount", 0.0),
                            remainingAmount = ins.optDouble("remainingAmount", 0.0),
                            status = ins.optString("status", "UPCOMING"),
                            paidDate = paidDateVal,
                            lateDaysCount = ins.optInt("lateDaysCount", 0),
                            notes = ins.optString("notes")
                        )
                        val newId = installmentDao.insertInstallment(installment)
                        if (oldId > 0) installmentIdMap[oldId] = newId
                        generatedInstallmentIds.add(newId)
                    }
                }

                // 7. Import Payment Records
                if (root.has("payments")) {
                    val arr = root.getJSONArray("payments")
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        val oldId = p.optLong("id", 0L).coerceAtLeast(0L)
                        val oldContractId = p.optLong("contractId", 0L)
                        val oldCustomerId = p.optLong("customerId", 0L)
                        
                        val newContractId = contractIdMap[oldContractId] ?: oldContractId
                        val newCustomerId = customerIdMap[oldCustomerId] ?: oldCustomerId
                        
                        // Payments follow the same rule as installments: an unknown contract or
                        // customer drops the payment entirely.
                        if (newContractId !in generatedContractIds || newCustomerId !in generatedCustomerIds) continue

                        val oldInstallmentId = if (p.isNull("installmentId") || !p.has("installmentId")) null else 
                            p.optLong("installmentId", 0L)
                        
                        // The installment link is looser. A null link stays null, and a link that
                        // does not resolve to an installment inserted above is set to null while
                        // the payment is still kept.
                        val newInstallmentId = oldInstallmentId?.let {
                            installmentIdMap[it] ?: it
                        }?.takeIf { it in generatedInstallmentIds }

                        paymentDao.insertPayment(PaymentRecord(
                            id = oldId,
                            receiptNumber = p.optString("receiptNumber"),
                            contractId = newContractId,
                            customerId = newCustomerId,
                            installmentId = newInstallmentId,
                            amount = p.optDouble("amount", 0.0),
                            paymentDate = p.optLong("paymentDate", System.currentTimeMillis()),
                            paymentMethod = p.optString("paymentMethod", "CASH"),
                            referenceNumber = p.optString("referenceNumber"),
                            notes = p.optString("notes")
                        ))
                    }
                }

                // 8. Import Expenses
                if (root.has("expenses")) {
                    val arr = root.getJSONArray("expenses")
                    for (i in 0 until arr.length()) {
                        val e = arr.getJSONObject(i)
                        // Expenses reference no other table, so each one is inserted with its
                        // backup id clamped at 0 and without any checks.
                        expenseDao.insertExpense(Expense(
                            id = e.optLong("id", 0L).coerceAtLeast(0L),
                            title = e.optString("title"),
                            category = e.optString("category", "\u0646\u062b\u0631\u064a\u0627\u062a"),
                            amount = e.optDouble("amount", 0.0),
                            expenseDate = e.optLong("expenseDate", System.currentTimeMillis()),
                            paymentMethod = e.optString("paymentMethod", "CASH"),
                            receiptOrRefNumber = e.optString("receiptOrRefNumber"),
                            notes = e.optString("notes")
                        ))
                    }
                }

                // 9. Import Installment Contracts (نظام الأقساط العامة) & Map IDs
                val installmentContractIdMap = mutableMapOf<Long, Long>()
                // Mapped the same way as contracts, so that the monthly installments in the next
                // section can be linked to the rows inserted here.
                val generatedInstallmentContractIds = mutableSetOf<Long>()
                if (root.has("installmentContracts")) {
                    val arr = root.getJSONArray("installmentContracts")
                    for (i in 0 until arr.length()) {
                        val ic = arr.getJSONObject(i)
                        val oldId = ic.optLong("id", 0L).coerceAtLeast(0L)
                        val oldCustomerId = if (ic.isNull("customerId") || !ic.has("customerId")) null else 
                            ic.optLong("customerId", 0L)
                        
                        // The customer link is optional here. An absent or unresolved customerId
                        // becomes null and the installment contract is still inserted, whereas the
                        // contracts section skips such rows.
                        val newCustomerId = oldCustomerId?.let {
                            customerIdMap[it] ?: it
                        }?.takeIf { it in generatedCustomerIds }

                        val instContract = InstallmentContract(
                            id = oldId,
                            customerId = newCustomerId,
                            contractNumber = ic.optString("contractNumber"),
                            totalAmount = ic.optDouble("totalAmount", 0.0),
                            installmentsCount = ic.optInt("installmentsCount", 1),
                            monthlyInstallmentAmount = ic.optDouble("monthlyInstallmentAmount", 0.0),
                            startDate = ic.optLong("startDate", System.currentTimeMillis()),
                            notes = ic.optString("notes"),
                            createdAt = ic.optLong("createdAt", System.currentTimeMillis())
                        )
                        val newId = installmentContractDao.insertInstallmentContract(instContract)
                        if (oldId > 0) installmentContractIdMap[oldId] = newId
                        generatedInstallmentContractIds.add(newId)
                    }
                }

                // 10. Import Contract Monthly Installments (أقساط العقود العامة الشهرية)
                if (root.has("contractMonthlyInstallments")) {
                    val arr = root.getJSONArray("contractMonthlyInstallments")
                    for (i in 0 until arr.length()) {
                        val mi = arr.getJSONObject(i)
                        val oldId = mi.optLong("id", 0L).coerceAtLeast(0L)
                        val oldInstContractId = mi.optLong("installmentContractId", 0L)
                        
                        // A monthly installment whose installmentContractId does not resolve to a
                        // row inserted above is skipped. The fallback to the raw id passes only
                        // when the DAO returned that same id for some row.
                        val newInstContractId = installmentContractIdMap[oldInstContractId] ?: oldInstContractId
                        if (newInstContractId !in generatedInstallmentContractIds) continue

                        // Same paidDate rule as for installments: missing, null or non-positive
                        // gives null. This is decided independently of isPaid.
                        val paidDateVal = if (mi.isNull("paidDate") || !mi.has("paidDate")) null else 
                            mi.optLong("paidDate", 0L).takeIf { it > 0 }

                        installmentContractDao.insertMonthlyInstallment(ContractMonthlyInstallment(
                            id = oldId,
                            installmentContractId = newInstContractId,
                            installmentNumber = mi.optInt("installmentNumber", i + 1),
                            dueDate = mi.optLong("dueDate", System.currentTimeMillis()),
                            amount = mi.optDouble("amount", 0.0),
                            isPaid = mi.optBoolean("isPaid", false),
                            paidDate = paidDateVal
                        ))
                    }
                }
            }
            // Reached only after withTransaction has returned, which means the clearing step and
            // all inserts were committed together.
            true
        } catch (e: Exception) {
            // On this path the database is left as it was before the call. Either the failure came
            // before the transaction began, or the transaction was rolled back.
            false
        }
    }

    /*
     * Defines a summary of a backup's contents, with per-kind record counts and one derived total.
     */
    // Summary of a backup: its format version, export time and how many records of each kind it holds.
    data class BackupPreview(
        val version: Int,
        val exportedAt: Long,
        val customersCount: Int,
        val contractsCount: Int,
        val installmentsCount: Int,
        val paymentsCount: Int,
        val productsCount: Int,
        val expensesCount: Int,
        val installmentContractsCount: Int,
        val hasSettings: Boolean
    ) {
        /**
         * Recomputed on every read from the seven counts, leaving out version, exportedAt and
         * hasSettings. For example, 3 customers, 2 contracts and 5 installments with all else zero
         * give 10.
         */
        val totalRecordsCount: Int
            get() = customersCount + contractsCount + installmentsCount +
                    paymentsCount + productsCount + expensesCount +
                    installmentContractsCount
    }
}
