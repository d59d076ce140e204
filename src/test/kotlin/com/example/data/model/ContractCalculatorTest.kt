/*
 * Pins ContractCalculator's arithmetic: how a total splits into fixed payments, and how profit,
 * total, remaining and discount follow from cash price, down payment and rate.
 */
package com.example.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ContractCalculatorTest {

    @Test
    fun fixedPlanPutsTheRemainderOnTheLastPayment() {
        // 1050 at 200 gives four payments of 200 and a last one of 250, since 4 × 200 + 250 =
        // 1050. A total below one payment leaves a single payment of 300, and a zero total gives
        // no plan.
        assertEquals(FixedInstallmentPlan(5, 200.0, 250.0), ContractCalculator.fixedInstallmentPlan(1050.0, 200.0))
        assertEquals(FixedInstallmentPlan(1, 500.0, 300.0), ContractCalculator.fixedInstallmentPlan(300.0, 500.0))
        assertNull(ContractCalculator.fixedInstallmentPlan(0.0, 100.0))
    }

    @Test
    fun profitIsOnCashLessDownPaymentAndTheDiscountIsClamped() {
        // Profit is 25% of 10000 − 2000 = 8000, which is 2000. The total is cash plus profit,
        // 12000, and remaining is 12000 − 2000 = 10000.
        val amounts = ContractCalculator.compute(cashPrice = 10000.0, downPayment = 2000.0, profitRatePercent = 25.0)
        assertEquals(2000.0, amounts.profitAmount, 0.001)
        assertEquals(12000.0, amounts.totalAmount, 0.001)
        assertEquals(10000.0, amounts.remainingAmount, 0.001)

        // A 5000 discount is capped at 1000, which here equals both cash price and total, and
        // remaining stays at 0 instead of going negative.
        val overDiscounted = ContractCalculator.compute(1000.0, 500.0, 0.0, discountAmount = 5000.0)
        assertEquals(1000.0, overDiscounted.discountAmount, 0.001)
        assertEquals(0.0, overDiscounted.remainingAmount, 0.001)
    }
}
