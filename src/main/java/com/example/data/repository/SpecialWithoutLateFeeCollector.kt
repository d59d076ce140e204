/*
 * Forwards each contract list to the wrapped collector after mapping every contract through the
 * repository's withoutLateFee.
 */
package com.example.data.repository

import com.example.data.model.Contract
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted contract list to copies without the late fee.
 */
internal class SpecialWithoutLateFeeCollector(
    private val collector: FlowCollector<List<Contract>>,
    private val repository: QestliRepository
) : FlowCollector<List<Contract>> {
    override suspend fun emit(value: List<Contract>) {
        // Emits once per incoming list, in the same order, and suspends until the downstream
        // collector accepts it.
        collector.emit(value.map { contract -> repository.withoutLateFee(contract) })
    }
}
