/*
 * Holds one installment sale contract: the product, its price terms, payment schedule and late-fee
 * settings, with the discount worked out from the stored amounts instead of being saved as a
 * field.
 */
package com.example.data.model

data class Contract(
    val id: Long = 0,
    val contractNumber: String,
    val customerId: Long,
    val productName: String,
    val productCategory: String = "أجهزة وموبايلات",
    val serialOrImei: String = "", // IMEI or Serial Number
    
    // Financial Terms
    val cashPrice: Double, // السعر الكاش للأجهزة
    val downPayment: Double, // الدفعة المقدمة
    val profitRate: Double, // نسبة الربح أو النسبة المئوية
    val profitType: String = "TOTAL_PERCENT",
    val profitAmount: Double, // Calculated profit
    val totalAmount: Double, // Cash Price + Profit Amount - Discount
    val remainingAmount: Double, // Total Amount - Down Payment
    
    // Contract Structure
    val installmentsCount: Int, // Number of installments
    val installmentInterval: String = "MONTHLY",
    val startDate: Long = System.currentTimeMillis(), // When contract is signed
    val firstInstallmentDate: Long, // First installment due date
    
    // Late Fees (غرامات التأخير)
    val lateFeeRule: String = "NONE",
    val lateFeeAmount: Double = 0.0,
    val gracePeriodDays: Int = 3,
    
    // Settings
    val contractNotes: String = "",
    val status: String = "ACTIVE",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Derived as (cashPrice + profitAmount) − totalAmount; for example, 1000 + 200 − 1150 gives
     * 50.0.
     */
    val discountAmount: Double
        get() {
            val diff = (cashPrice + profitAmount) - totalAmount
            // A difference of 0.004 or less, including any negative one, is treated as rounding
            // noise and gives 0.0; a larger one is rounded to cents.
            return if (diff > 0.004) Math.round(diff * 100.0) / 100.0 else 0.0
        }
}
