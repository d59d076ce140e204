/*
 * A cold flow: each collect subscribes to the source and routes its emissions through
 * WithoutLateFeeCollector. Nothing runs until it is collected.
 */
package com.example.data.repository

import com.example.data.model.Contract
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WithoutLateFeeFlow(
    private val source: Flow<List<Contract>>,
    private val repository: QestliRepository
) : Flow<List<Contract>> {
    override suspend fun collect(collector: FlowCollector<List<Contract>>) {
        source.collect(WithoutLateFeeCollector(collector, repository))
    }
}
