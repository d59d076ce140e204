/*
 * Each collect subscribes anew to the source flow and passes its emissions through
 * SpecialWithoutLateFeeCollector. No work happens before collection.
 */
package com.example.data.repository

import com.example.data.model.Contract
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialWithoutLateFeeFlow(
    private val source: Flow<List<Contract>>,
    private val repository: QestliRepository
) : Flow<List<Contract>> {
    override suspend fun collect(collector: FlowCollector<List<Contract>>) {
        source.collect(SpecialWithoutLateFeeCollector(collector, repository))
    }
}
