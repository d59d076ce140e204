/*
 * Exports one of three shop reports as a PDF and drives the Compose state that a report dialog
 * reads. The caller passes mutable holders for the title, dialog visibility, progress flag and
 * result file, plus precomputed profit totals and State-wrapped data lists. The UI state is set at
 * once, and then a coroutine on the given scope calls the matching PdfReportGenerator method and
 * publishes the file. The lists are read through value inside the coroutine, so they hold whatever
 * the state contains when the coroutine runs.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.local.PdfReportGenerator
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sets the report title, opens the dialog, builds the chosen report in a coroutine,
// and then stores the generated file.
private fun exportReportPdf(
    scope: CoroutineScope,
    reportTitle: MutableState<String>,
    reportDialogVisible: MutableState<Boolean>,
    isGeneratingPdf: MutableState<Boolean>,
    generatedPdfFile: MutableState<File?>,
    context: Context,
    totalSalesVolume: Double,
    realizedGrossProfit: Double,
    totalProfitExpected: Double,
    totalExpenses: Double,
    netProfitRealized: Double,
    netProfitExpected: Double,
    allPayments: State<List<PaymentRecord>>,
    allCustomers: State<List<Customer>>,
    allContracts: State<List<Contract>>,
    settings: State<ShopSettings?>,
    allInstallments: State<List<Installment>>,
    allInstallmentContracts: State<List<InstallmentContractWithCustomer>>,
    allExpenses: State<List<Expense>>,
    tab: ReportTab
) {
    // This when is exhaustive over ReportTab, so adding a tab requires both a new title here and a
    // new generator branch below.
    val title = when (tab) {
        ReportTab.COLLECTION -> "تقرير التحصيلات"
        ReportTab.OVERDUE -> "تقرير الأقساط المتأخرة والمستحقة"
        ReportTab.PROFITS -> "تقرير الأرباح والخسائر (P&L)"
    }
    reportTitle.value = title
    reportDialogVisible.value = true
    isGeneratingPdf.value = true
    // The previous file is cleared before launching, so the dialog never pairs an older PDF with
    // the new title while generation is in progress.
    generatedPdfFile.value = null

    scope.launch {
        val file = when (tab) {
            ReportTab.COLLECTION -> {
                PdfReportGenerator.generateCollectionReportPdf(
                    context,
                    allPayments.value,
                    allCustomers.value,
                    allContracts.value,
                    settings.value
                )
            }
            ReportTab.OVERDUE -> {
                PdfReportGenerator.generateInstallmentsReportPdf(
                    context,
                    allInstallments.value,
                    allCustomers.value,
                    allContracts.value,
                    allInstallmentContracts.value,
                    settings.value
                )
            }
            ReportTab.PROFITS -> {
                // The profit-and-loss report takes the caller's precomputed totals as plain
                // values, and reads only the expenses list from state.
                PdfReportGenerator.generatePnLReportPdf(
                    context,
                    totalSalesVolume,
                    realizedGrossProfit,
                    totalProfitExpected,
                    totalExpenses,
                    netProfitRealized,
                    netProfitExpected,
                    allExpenses.value,
                    settings.value
                )
            }
        }
        // The file is stored before the flag is cleared, so any observer that sees generation
        // finished already has the new file.
        generatedPdfFile.value = file
        isGeneratingPdf.value = false
    }
}
