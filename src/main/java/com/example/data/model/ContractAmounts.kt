/*
 * Carries the results of ContractCalculator.compute; when no discount is given, the total after
 * discount equals totalAmount.
 */
package com.example.data.model

data class ContractAmounts(
    val profitAmount: Double,
    val totalAmount: Double,
    val remainingAmount: Double,
    /** خصم اختياري يُطرح من إجمالي المطلوب تحصيله */
    val discountAmount: Double = 0.0,
    /** المبلغ بعد تطبيق الخصم = totalAmount − discountAmount */
    val totalAfterDiscount: Double = totalAmount
)
