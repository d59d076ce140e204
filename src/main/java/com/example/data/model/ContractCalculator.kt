/*
 * Turns contract inputs into money amounts: a fixed-installment split of a balance, and the
 * profit, discount and remaining figures.
 */
package com.example.data.model

object ContractCalculator {

    fun fixedInstallmentPlan(remaining: Double, installment: Double): FixedInstallmentPlan? {
        // Amounts are converted to whole cents so that the division and remainder are exact; zero
        // or negative inputs give null.
        val remainingCents = Math.round(remaining * 100.0)
        val installmentCents = Math.round(installment * 100.0)
        if (remainingCents <= 0L || installmentCents <= 0L) return null

        val fullCount = (remainingCents / installmentCents).coerceAtLeast(1L)
        // The last payment takes the remainder: 1050 split by 200 gives 5 payments of 200, with
        // the last one 250; an installment larger than the balance gives a single payment of the
        // whole balance.
        val lastCents = remainingCents - (fullCount - 1L) * installmentCents

        return FixedInstallmentPlan(
            fullCount.toInt(),
            installmentCents / 100.0,
            lastCents / 100.0
        )
    }

    /**
     * نسبة الربح تُطبّق على (سعر الكاش − المقدم) فقط:
     * ربح = (كاش − مقدم) × %، إجمالي = كاش + ربح.
     */
    fun compute(
        cashPrice: Double,
        downPayment: Double,
        profitRatePercent: Double,
        discountAmount: Double = 0.0,
    ): ContractAmounts {
        val basis = (cashPrice - downPayment).coerceAtLeast(0.0)
        val profit = basis * (profitRatePercent / 100.0)
        val total = cashPrice + profit
        // The discount is clamped to 0..total, so neither the post-discount total nor the
        // remaining amount can go negative.
        val safeDiscount = discountAmount.coerceIn(0.0, total)
        val afterDiscount = (total - safeDiscount).coerceAtLeast(0.0)
        val remaining = (afterDiscount - downPayment).coerceAtLeast(0.0)
        return ContractAmounts(
            profitAmount = profit,
            totalAmount = total,
            remainingAmount = remaining,
            discountAmount = safeDiscount,
            totalAfterDiscount = afterDiscount
        )
    }
}
