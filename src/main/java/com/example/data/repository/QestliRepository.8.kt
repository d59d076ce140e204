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
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings
import org.json.JSONObject

/**
 * Holds the database and one DAO per table. The database object is needed for the transaction and
 * for the clearing step, while each DAO inserts one record type.
 */
class QestliRepository(
    private val database: AppDatabase,
    private val customerDao: CustomerDao,
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao,
    private val paymentDao: PaymentDao,
    private val productDao: ProductDao,
    private val settingsDao: SettingsDao,
    private val expenseDao: ExpenseDao,
    val installmentContractDao: InstallmentContractDao
) {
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

}
