/*
 * Wraps a downstream collector so that every contract list is mapped through the repository's
 * withoutLateFee before it is forwarded.
 */
package com.example.data.repository

import com.example.data.model.Contract
import kotlinx.coroutines.flow.FlowCollector

/**
 * تحول قائمة العقود إلى نسخ بدون غرامة التأخير.
 */
internal class WithoutLateFeeCollector(
    private val collector: FlowCollector<List<Contract>>,
    private val repository: QestliRepository
) : FlowCollector<List<Contract>> {
    override suspend fun emit(value: List<Contract>) {
        // Sends exactly one list per upstream emission and keeps the contract order.
        collector.emit(value.map { contract -> repository.withoutLateFee(contract) })
    }
}
