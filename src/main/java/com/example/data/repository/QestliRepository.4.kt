/*
 * Records a payment and spreads its amount over a contract's unpaid installments, then recomputes
 * the contract's remaining balance and status. recordPayment inserts the PaymentRecord first,
 * takes one snapshot of the contract's installments from the DAO flow, and writes each installment
 * it touches. It then reads the installments again so that the contract totals reflect those
 * writes.
 */
package com.example.data.repository

import com.example.data.local.ContractDao
import com.example.data.local.InstallmentDao
import com.example.data.local.PaymentDao
import com.example.data.model.PaymentRecord
import kotlinx.coroutines.flow.first

/*
 * The payment recording flow.
 * It stores a payment record, applies the amount to the unpaid installments of a contract,
 * and then updates the contract's remaining balance and status.
 */
class QestliRepository(
    private val contractDao: ContractDao,
    private val installmentDao: InstallmentDao,
    private val paymentDao: PaymentDao
) {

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
            paidAmount = amount,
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
                    attempts = 0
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
            val stat = if (isPaidOff) "PAID_OFF" else "ACTIVE"
            contractDao.updateContract(
                activeContract.copy(
                    remainingAmount = newTotalRem,
                    status = stat
                )
            )
         }

        // Returns the object built above, not a row read back from the DAO.
        return paymentRecord
      }

}
