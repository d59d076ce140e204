/*
 * Builds one pretty-printed JSON backup of the shop's local Room data, and passes each DAO's list
 * stream through for the rest of the app. QestliRepository holds one DAO per table plus the
 * AppDatabase. The public Flow properties simply pass each DAO's list query through.
 * exportJsonBackup reads a one-time snapshot of every table and the settings row inside a single
 * database transaction. It maps that snapshot field by field into a root JSONObject that holds app
 * metadata, a settings object and one array per table, then returns it as text. Nothing is written
 * back to the database.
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
import com.example.data.model.Customer
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every dependency comes in through the constructor, and the repository creates no DAO itself;
 * database is used only to open the export transaction, while the DAOs do all the reads.
 */
class QestliRepository(
    private val customerDao: CustomerDao,
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao,
    private val paymentDao: PaymentDao,
    private val productDao: ProductDao,
    private val settingsDao: SettingsDao,
    private val database: AppDatabase,
    private val expenseDao: ExpenseDao,
    private val installmentContractDao: InstallmentContractDao
) {
    // Common flows
    val allCustomers: Flow<List<Customer>> = customerDao.getAllCustomers()
    /**
     * These properties are evaluated once, when the repository is built, so every collector shares
     * the same Flow objects the DAOs returned and gets a new list whenever the DAO emits; monthly
     * installments have no such property and are read only during export.
     */
    val allContracts: Flow<List<Contract>> = contractDao.getAllContracts()
    val allInstallments: Flow<List<Installment>> = installmentDao.getAllInstallments()
    val allInstallmentContracts: Flow<List<InstallmentContract>> = installmentContractDao.getAllInstallmentContracts()
    val allPayments: Flow<List<PaymentRecord>> = paymentDao.getAllPayments()
    val allProducts: Flow<List<Product>> = productDao.getAllProducts()
    val allExpenses: Flow<List<Expense>> = expenseDao.getAllExpenses()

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
}
