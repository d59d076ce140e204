/*
 * Wraps the customer, contract and installment DAOs behind one class that the rest of the app
 * reads and writes through. Most members pass straight through, with Flow-returning reads and
 * suspend writes. Three methods combine DAOs: checkoutContract writes a contract and then its
 * installments, preloadDemoData seeds data only when there are no customers, and
 * exportContractsCsv takes one snapshot of each table and builds a CSV string. The export joins
 * contracts to customers by customerId and to installments by contractId in memory.
 */
package com.example.data.repository

import com.example.data.local.ContractDao
import com.example.data.local.CustomerDao
import com.example.data.local.InstallmentDao
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class QestliRepository(
    private val customerDao: CustomerDao,
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao
) {
    // Customers Operations
    val allCustomers: Flow<List<Customer>> = customerDao.getAllCustomers()

    fun searchCustomers(query: String): Flow<List<Customer>> = customerDao.searchCustomers(query)

    suspend fun getCustomerById(id: Int): Customer? = customerDao.getCustomerById(id)

    fun getCustomerCountFlow(): Flow<Int> = customerDao.getCustomerCountFlow()

    suspend fun insertCustomer(customer: Customer): Long = customerDao.insertCustomer(customer)

    suspend fun updateCustomer(customer: Customer) = customerDao.updateCustomer(customer)

    suspend fun deleteCustomer(customer: Customer) = customerDao.deleteCustomer(customer)

    // Contracts Operations
    val allContracts: Flow<List<Contract>> = contractDao.getAllContracts()
    val activeContracts: Flow<List<Contract>> = contractDao.getActiveContracts()

    fun searchContracts(query: String): Flow<List<Contract>> = contractDao.searchContracts(query)

    suspend fun getContractById(id: String): Contract? = contractDao.getContractById(id)

    fun getContractsByCustomerId(customerId: Int): Flow<List<Contract>> = contractDao.getContractsByCustomerId(customerId)

    fun getActiveContractsCountFlow(): Flow<Int> = contractDao.getActiveContractsCountFlow()

    /**
     * The result is nullable, so collectors must handle a null emission, for example with ?: 0.0.
     */
    fun getSumRemainingAmountFlow(): Flow<Double?> = contractDao.getSumRemainingAmountFlow()

    suspend fun insertContract(contract: Contract) = contractDao.insertContract(contract)

    suspend fun updateContract(contract: Contract) = contractDao.updateContract(contract)

    suspend fun deleteContract(contract: Contract) = contractDao.deleteContract(contract)

    // Installments Operations
    val allInstallments: Flow<List<Installment>> = installmentDao.getAllInstallments()

    suspend fun getInstallmentsForContract(contractId: String): List<Installment> =
        installmentDao.getInstallmentsForContract(contractId)

    fun getInstallmentsForContractFlow(contractId: String): Flow<List<Installment>> =
        installmentDao.getInstallmentsForContractFlow(contractId)

    suspend fun insertInstallments(installments: List<Installment>) {
        installmentDao.insertInstallments(installments)
    }

    suspend fun updateInstallment(installment: Installment) = installmentDao.updateInstallment(installment)

    fun getSumInstallmentsPaidAmountFlow(): Flow<Double?> = installmentDao.getSumInstallmentsPaidAmountFlow()

    fun getUnpaidInstallmentsCountFlow(): Flow<Int> = installmentDao.getUnpaidInstallmentsCountFlow()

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
}
