/*
 * The selected customer's card: contact data with call and WhatsApp, the financial summary, the
 * contracts through ContractCardItem (pay, early payoff, reschedule, edit and delete each
 * contract), the payment history through PaymentHistoryItem, and the customer statement PDF to
 * print or share. The contract and customer dialogs are shown from local state that the cards set.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.PdfReportGenerator
import com.example.data.model.Contract
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord
import com.example.ui.components.ArabicFormatters
import com.example.ui.components.CustomerRatingBadge
import com.example.ui.components.InstallmentStatusBadge
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.emeraldPrimary
import com.example.ui.theme.statusOverdue
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.launch
import java.io.File

/**
 * The four nullable Contract states record which contract, if any, has each dialog open, with null
 * meaning closed. They are passed as MutableState objects to ContractCardItem so the cards can set
 * them. The dialogs are drawn after the main column, so they sit above it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerDetailScreen(viewModel: QestliViewModel) {
    val customer by viewModel.selectedCustomer.collectAsState()
    val summary by viewModel.selectedCustomerSummary.collectAsState()
    val contracts by viewModel.customerContracts.collectAsState()
    // installments and payments are kept as State objects rather than delegated values. They are
    // handed as State to ContractCardItem and read through .value here.
    val installments = viewModel.customerInstallments.collectAsState()
    val payments = viewModel.customerPayments.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // This list covers the contracts of every customer. It is filtered to the current customer
    // only when the statement is exported.
    val quickContracts by viewModel.allInstallmentContractsWithCustomer.collectAsState()
    val context = LocalContext.current
    // The export coroutine runs in this composition's scope, so it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    val showEarlyPayoffDialog = remember { mutableStateOf<Contract?>(null) }
    val showRescheduleDialog = remember { mutableStateOf<Contract?>(null) }
    val showEditInfoDialog = remember { mutableStateOf<Contract?>(null) }
    val showDeleteContractDialog = remember { mutableStateOf<Contract?>(null) }
    var showDeleteCustomerDialog by remember { mutableStateOf(false) }
    var showEditCustomer by remember { mutableStateOf(false) }
    // pdfBusy blocks a second export while one is running and disables the export button in the
    // list.
    var pdfBusy by remember { mutableStateOf(false) }

    val current = customer
    // With no selected customer, only a message is drawn. No list, dialog or export is composed.
    if (current == null) {
        Text("لم يتم اختيار عميل", modifier = Modifier.padding(16.dp))
        return
    }

    // Builds the statement from what this screen shows, then prints or shares the file.
    fun exportStatement(print: Boolean) {
        // A tap on print or share while a statement is being generated returns at once.
        if (pdfBusy) return
        pdfBusy = true
        scope.launch {
            // The statement uses the same summary, contracts, installments and payments this
            // screen shows. The quick contracts are filtered by customerId to those of the current
            // customer.
            val file = PdfReportGenerator.generateCustomerStatementPdf(
                context,
                current,
                summary,
                contracts,
                installments.value,
                payments.value,
                quickContracts.filter { it.contract.customerId == current.id },
                settings
            )
            // pdfBusy is cleared before the file is handled, so the buttons are enabled again
            // while the print or share screen opens.
            pdfBusy = false
            handleStatementFile(context, file, print, viewModel)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Print and share both go through exportStatement, differing only in the flag. The edit
        // icon toggles the inline form at the top of the list, and the delete icon opens the
        // customer confirmation dialog.
        TopAppBar(
            title = CustomerDetailScreenSlots.screenTitle,
            navigationIcon = {
                IconButton(
                    onClick = { viewModel.navigateTo(AppScreen.CUSTOMERS) },
                    content = CustomerDetailScreenSlots.backIcon
                )
            },
            actions = {
                IconButton(
                    onClick = { exportStatement(print = true) },
                    modifier = Modifier.testTag("detail_print_statement"),
                    content = CustomerDetailScreenSlots.printStatementIcon
                )
                IconButton(
                    onClick = { exportStatement(print = false) },
                    modifier = Modifier.testTag("detail_share_statement"),
                    content = CustomerDetailScreenSlots.shareStatementIcon
                )
                IconButton(
                    onClick = { showEditCustomer = !showEditCustomer },
                    modifier = Modifier.testTag("detail_edit_customer"),
                    content = CustomerDetailScreenSlots.editCustomerIcon
                )
                IconButton(
                    onClick = { showDeleteCustomerDialog = true },
                    modifier = Modifier.testTag("detail_delete_customer"),
                    content = CustomerDetailScreenSlots.deleteCustomerIcon
                )
            }
        )

        // The list runs in this order: the optional edit form, the contact card, the summary card,
        // the export button, the contracts header and cards, then the payment history.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("customer_detail_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (showEditCustomer) {
                item {
                    // The form closes as soon as saveCustomer is called, without waiting for it to
                    // finish. The refresh runs in saveCustomer's callback with the value that
                    // callback receives.
                    CustomerForm(
                        initial = current,
                        onSave = { edited ->
                            viewModel.saveCustomer(edited) { viewModel.refreshCustomerData(it) }
                            showEditCustomer = false
                        },
                        onCancel = { showEditCustomer = false }
                    )
                }
            }

            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(current.fullName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                            CustomerRatingBadge(summary.rating)
                        }
                        Text(current.phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The address, national id and guarantor lines are drawn only when their
                        // text is not blank.
                        if (current.address.isNotBlank()) Text(current.address, fontSize = 13.sp)
                        if (current.nationalId.isNotBlank()) Text("الرقم القومي: ${current.nationalId}", fontSize = 13.sp)
                        if (current.guarantorName.isNotBlank()) {
                            Text("الضامن: ${current.guarantorName} ${current.guarantorPhone}", fontSize = 13.sp)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = { ArabicFormatters.launchDialer(context, current.phone) },
                                content = CustomerDetailScreenSlots.callButtonLabel
                            )
                            // Each replace swaps every occurrence of its placeholder: the name,
                            // the remaining total formatted as money, and the shop name. A
                            // placeholder that is absent from the template is simply left alone.
                            OutlinedButton(
                                onClick = {
                                    val msg = settings.whatsappTemplate
                                        .replace("{الاسم}", current.fullName)
                                        .replace("{المتبقي}", ArabicFormatters.formatEgp(summary.totalRemaining))
                                        .replace("{المحل}", settings.shopName)
                                    ArabicFormatters.launchWhatsApp(context, current.phone, msg)
                                },
                                content = CustomerDetailScreenSlots.whatsAppButtonLabel
                            )
                        }
                    }
                }
            }

            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        SummaryLine("إجمالي المشتريات", ArabicFormatters.formatEgp(summary.totalPurchased))
                        SummaryLine("إجمالي المدفوع", ArabicFormatters.formatEgp(summary.totalPaid))
                        SummaryLine("المتبقي", ArabicFormatters.formatEgp(summary.totalRemaining))
                        SummaryLine("أقساط مدفوعة / متبقية", "${summary.paidInstallmentsCount} / ${summary.remainingInstallmentsCount}")
                        // The overdue line appears only when there is at least one overdue
                        // installment, and the next-installment line only when a next date exists.
                        if (summary.overdueInstallmentsCount > 0) {
                            SummaryLine("متأخرات (${summary.overdueInstallmentsCount})", ArabicFormatters.formatEgp(summary.overdueAmount))
                        }
                        summary.nextInstallmentDate?.let {
                            SummaryLine("القسط القادم", "${ArabicFormatters.formatDate(it)} • ${ArabicFormatters.formatEgp(summary.nextInstallmentAmount)}")
                        }
                    }
                }
            }

            item {
                // This list button always prints, while sharing is offered only from the app bar.
                OutlinedButton(
                    onClick = { exportStatement(print = true) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !pdfBusy,
                    content = CustomerDetailScreenSlots.exportStatementButtonLabel
                )
            }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("العقود", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Button(
                        onClick = { viewModel.navigateTo(AppScreen.CREATE_CONTRACT) },
                        colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                        content = CustomerDetailScreenSlots.newContractButtonLabel
                    )
                }
            }
            // With no contracts, an extra full-width button leads to the same contract form as the
            // header button.
            if (contracts.isEmpty()) {
                item {
                    OutlinedButton(
                        onClick = { viewModel.navigateTo(AppScreen.CREATE_CONTRACT) },
                        modifier = Modifier.fillMaxWidth(),
                        content = CustomerDetailScreenSlots.firstContractButtonLabel
                    )
                }
            }
            // The key lambda casts each element to Contract and builds "contract_<id>". The
            // "contract_" and "payment_" prefixes keep the keys of the two sections distinct
            // inside this single LazyColumn, which needs keys that are unique across all its
            // items. Each card is drawn by index through ContractCardItem.
            items(
                contracts.size,
                ContractCardKeyAt({ "contract_${(it as Contract).id}" }, contracts),
                ContractCardContentTypeAt(ContractCardNullContentType, contracts)
            ) { index ->
                ContractCardItem(
                    index,
                    contracts,
                    viewModel,
                    payments,
                    installments,
                    showEarlyPayoffDialog,
                    showRescheduleDialog,
                    showEditInfoDialog,
                    showDeleteContractDialog
                )
            }

            item {
                Text("سجل المدفوعات", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // With no payments, a single placeholder item is shown before the payment rows, which
            // are then none.
            if (payments.value.isEmpty()) {
                item(content = CustomerDetailScreenSlots.noPaymentsItem)
            }
            // Payment rows are keyed "payment_<id>", so ids must be unique within the payment
            // list. Each row is drawn by index from payments.value.
            items(
                payments.value.size,
                PaymentHistoryKeyAt({ "payment_${(it as PaymentRecord).id}" }, payments.value),
                PaymentHistoryContentTypeAt(NullContentType, payments.value)
            ) { index ->
                PaymentHistoryItem(index, payments.value)
            }
        }
    }

    // Confirming deletes the contract through deleteContractOnly and then closes the dialog by
    // setting the state back to null. Dismissing only closes it.
    showDeleteContractDialog.value?.let { contract ->
        AlertDialog(
            onDismissRequest = { showDeleteContractDialog.value = null },
            title = CustomerDetailScreenSlots.deleteContractTitle,
            text = { Text("سيتم حذف العقد ${contract.contractNumber} وأقساطه ومدفوعاته، ويبقى العميل وبياناته محفوظة.") },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteContractOnly(contract)
                        showDeleteContractDialog.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = statusOverdue),
                    content = CustomerDetailScreenSlots.deleteContractConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteContractDialog.value = null },
                    content = CustomerDetailScreenSlots.deleteContractCancelLabel
                )
            }
        )
    }

    // The edit fields are keyed on contract.id, so opening the dialog for another contract starts
    // from that contract's values. Because the dialog leaves composition when it closes, reopening
    // the same contract also starts fresh.
    showEditInfoDialog.value?.let { contract ->
        var productName by remember(contract.id) { mutableStateOf(contract.productName) }
        var serial by remember(contract.id) { mutableStateOf(contract.serialOrImei) }
        var notes by remember(contract.id) { mutableStateOf(contract.contractNotes) }
        AlertDialog(
            onDismissRequest = { showEditInfoDialog.value = null },
            title = CustomerDetailScreenSlots.editContractTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(productName, { productName = it }, Modifier.fillMaxWidth(), label = CustomerDetailScreenSlots.productNameFieldLabel, singleLine = true)
                    OutlinedTextField(serial, { serial = it }, Modifier.fillMaxWidth(), label = CustomerDetailScreenSlots.serialFieldLabel, singleLine = true)
                    OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = CustomerDetailScreenSlots.notesFieldLabel)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.updateContractInfo(contract.id, productName, serial, notes)
                        showEditInfoDialog.value = null
                    },
                    content = CustomerDetailScreenSlots.editContractSaveLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showEditInfoDialog.value = null },
                    content = CustomerDetailScreenSlots.editContractCancelLabel
                )
            }
        )
    }

    // The dialog closes before deleteCustomer is called. current is still the captured customer,
    // so the right record is passed.
    if (showDeleteCustomerDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteCustomerDialog = false },
            title = CustomerDetailScreenSlots.deleteCustomerTitle,
            text = { Text("سيتم حذف العميل ${current.fullName} وكل مدفوعاته نهائياً.") },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteCustomerDialog = false
                        viewModel.deleteCustomer(current)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = statusOverdue),
                    content = CustomerDetailScreenSlots.deleteCustomerConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteCustomerDialog = false },
                    content = CustomerDetailScreenSlots.deleteCustomerCancelLabel
                )
            }
        )
    }

    showEarlyPayoffDialog.value?.let { contract ->
        var discountText by remember(contract.id) { mutableStateOf("") }
        var note by remember(contract.id) { mutableStateOf("") }
        // The unpaid total adds the remainingAmount of every installment of this contract whose
        // status is not PAID. For example, 500 + 500 + 300 gives 1300.
        val unpaid = installments.value.filter { it.contractId == contract.id && it.status != "PAID" }.sumOf { it.remainingAmount }
        // A discount that does not parse counts as 0.
        val discount = discountText.toDoubleOrNull() ?: 0.0
        AlertDialog(
            onDismissRequest = { showEarlyPayoffDialog.value = null },
            title = CustomerDetailScreenSlots.earlyPayoffTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("المتبقي على العقد: ${ArabicFormatters.formatEgp(unpaid)}")
                    OutlinedTextField(
                        discountText,
                        { discountText = it },
                        Modifier.fillMaxWidth().testTag("early_payoff_discount"),
                        label = CustomerDetailScreenSlots.earlyPayoffDiscountFieldLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = CustomerDetailScreenSlots.earlyPayoffNoteFieldLabel)
                    // The amount due is the unpaid total minus the discount, floored at zero. With
                    // 1300 unpaid and a discount of 100 it is 1200, and any discount above 1300
                    // shows 0.
                    Text(
                        "المطلوب سداده: ${ArabicFormatters.formatEgp((unpaid - discount).coerceAtLeast(0.0))}",
                        fontWeight = FontWeight.Bold,
                        color = emeraldPrimary
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.earlyPayoff(contract.id, discount, "CASH", note)
                        showEarlyPayoffDialog.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                    content = CustomerDetailScreenSlots.earlyPayoffConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showEarlyPayoffDialog.value = null },
                    content = CustomerDetailScreenSlots.earlyPayoffCancelLabel
                )
            }
        )
    }

    showRescheduleDialog.value?.let { contract ->
        var monthsText by remember(contract.id) { mutableStateOf("1") }
        val months = monthsText.toIntOrNull() ?: 0
        AlertDialog(
            onDismissRequest = { showRescheduleDialog.value = null },
            title = CustomerDetailScreenSlots.rescheduleTitle,
            text = {
                OutlinedTextField(
                    monthsText,
                    { monthsText = it },
                    Modifier.fillMaxWidth().testTag("reschedule_months"),
                    label = CustomerDetailScreenSlots.rescheduleMonthsFieldLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (months > 0) {
                            viewModel.rescheduleContract(contract.id, months)
                            showRescheduleDialog.value = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                    content = CustomerDetailScreenSlots.rescheduleConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showRescheduleDialog.value = null },
                    content = CustomerDetailScreenSlots.rescheduleCancelLabel
                )
            }
        )
    }
}

/**
 * Draws a label and a bold value on one row, with the label taking all the width the value leaves.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp)
        Text(value, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}

/** Prints or shares a generated statement, or says that it could not be made. */
private fun handleStatementFile(context: Context, file: File?, print: Boolean, viewModel: QestliViewModel) {
    // A null file means generation failed, so only a snackbar is shown.
    if (file == null) {
        viewModel.showSnackbar("تعذر إنشاء كشف الحساب")
        return
    }
    // The print and share helpers report success as a Boolean, and a false result shows a second
    // snackbar.
    val ok = if (print) {
        PdfReportGenerator.printPdfFile(context, file, "كشف حساب")
    } else {
        PdfReportGenerator.sharePdfFile(context, file, "مشاركة كشف الحساب")
    }
    if (!ok) viewModel.showSnackbar("تعذر فتح كشف الحساب")
}

/**
 * One contract: its product, number, status and balances, with a toggle that shows its
 * installments (each unpaid one with a pay button) and the contract actions.
 */
@Composable
fun ContractExpandableCard(
    contract: Contract,
    installments: List<Installment>,
    onPay: (Installment) -> Unit,
    onEarlyPayoff: () -> Unit,
    onReschedule: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The expanded state belongs to this card alone, so opening one contract does not open
    // another.
    var expanded by remember { mutableStateOf(false) }
    // paidCount counts only installments whose status is exactly "PAID", out of the list that was
    // passed in.
    val paidCount = installments.count { it.status == "PAID" }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("contract_card_${contract.id}"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Tapping anywhere on the header row toggles the installment list, not only the arrow
            // icon.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(contract.productName, fontWeight = FontWeight.Bold)
                    // Only a status of "PAID_OFF" is shown as fully paid; any other status is
                    // shown as active.
                    Text(
                        "عقد ${contract.contractNumber} • ${if (contract.status == "PAID_OFF") "مسدد بالكامل" else "نشط"}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "إخفاء الأقساط" else "عرض الأقساط"
                )
            }
            // The total and remaining amounts come from the stored contract fields and are not
            // summed from the installments.
            Text("الإجمالي: ${ArabicFormatters.formatEgp(contract.totalAmount)} • المتبقي: ${ArabicFormatters.formatEgp(contract.remainingAmount)}", fontSize = 13.sp)
            Text("الأقساط المدفوعة: $paidCount من ${installments.size}", fontSize = 12.sp)

            if (expanded) {
                HorizontalDivider()
                // sortedBy returns a sorted copy, so the rows follow installment number whatever
                // order the caller passes.
                installments.sortedBy { it.installmentNumber }.forEach { inst ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("قسط ${inst.installmentNumber} • ${ArabicFormatters.formatDate(inst.dueDate)}", fontSize = 12.sp)
                            Text(ArabicFormatters.formatEgp(inst.remainingAmount), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                        InstallmentStatusBadge(status = inst.status, daysOverdue = inst.lateDaysCount)
                        // Every installment whose status is not "PAID" gets a pay button, whether
                        // it is overdue or not, and onPay receives that installment.
                        if (inst.status != "PAID") {
                            Button(
                                onClick = { onPay(inst) },
                                modifier = Modifier
                                    .padding(start = 6.dp)
                                    .height(32.dp)
                                    .testTag("pay_installment_${inst.id}"),
                                colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                                contentPadding = PaddingValues(horizontal = 10.dp),
                                content = CustomerDetailScreenSlots.payInstallmentLabel
                            )
                        }
                    }
                }
                // The contract action rows appear only while the card is expanded, and each button
                // just invokes its callback.
                HorizontalDivider()
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = onEarlyPayoff, content = CustomerDetailScreenSlots.earlyPayoffActionLabel)
                    TextButton(onClick = onReschedule, content = CustomerDetailScreenSlots.rescheduleActionLabel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = onEdit, content = CustomerDetailScreenSlots.editContractActionLabel)
                    TextButton(onClick = onDelete, content = CustomerDetailScreenSlots.deleteContractActionLabel)
                }
            }
        }
    }
}

/** One payment: its receipt number, amount, date and method, and its notes when there are any. */
@Composable
fun PaymentHistoryCard(payment: PaymentRecord) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = QestliTheme.colors.paidContainer)
    ) {
        // The receipt details take the remaining width, and the paid amount sits at the end of the
        // row in the paid color.
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("إيصال ${payment.receiptNumber}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text("${ArabicFormatters.formatDateTime(payment.paymentDate)} • ${formatMethodArabic(payment.paymentMethod)}", fontSize = 12.sp)
                // The notes line is drawn only when the notes are not blank.
                if (payment.notes.isNotBlank()) {
                    Text(payment.notes, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.size(8.dp))
            Text(
                ArabicFormatters.formatEgp(payment.amount),
                fontWeight = FontWeight.Bold,
                color = QestliTheme.colors.paidContent
            )
        }
    }
}
