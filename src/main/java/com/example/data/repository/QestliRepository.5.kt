/*
 * Runs contract-level operations over the contract, installment and payment DAOs, and checks JSON
 * backups before any restore. Early payoff and rescheduling both take one snapshot of a contract's
 * installments and drop those whose status is "PAID". They then write each changed row back one
 * call at a time, and this class does not group those writes into one transaction. Demo reset and
 * clearing hand the database to DemoDataSeeder. Backup inspection only reads the JSON and returns
 * a count summary, or null on any failure.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.ContractDao
import com.example.data.local.DemoDataSeeder
import com.example.data.local.InstallmentDao
import com.example.data.local.PaymentDao
import com.example.data.model.PaymentRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Holds no mutable state of its own; each method reads current rows from the DAOs when it is
 * called.
 */
class QestliRepository(
    private val database: AppDatabase,
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao,
    private val paymentDao: PaymentDao
) {

    // --- Early Payoff ---
    suspend fun earlyPayoffContract(
        contractId: Long,
        discountAmount: Double,
        paymentMethod: String?,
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
                daysLate = 0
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

}
