/*
 * Shows the shop's expenses: their total, a CSV share and a profit-and-loss PDF, category filter
 * chips, and one card per expense with edit and delete buttons. A button opens a form to add an
 * expense, and a card's edit button opens the same form filled with it. The form refuses to save
 * without a title and an amount above zero; saving and deleting go through the view model.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.example.data.local.PdfReportGenerator
import com.example.data.model.Contract
import com.example.data.model.Expense
import com.example.data.model.PaymentRecord
import com.example.data.model.ShopSettings
import com.example.ui.components.ArabicFormatters
import com.example.ui.components.amountToText
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.emeraldPrimary
import com.example.ui.viewmodel.QestliViewModel

/**
 * Keeps three pieces of local UI state: the expense being edited, the add-form flag and the
 * category filter. A card's edit button or the floating button opens one shared form dialog, and
 * both closing paths reset both flags. The list, the total and the chips are derived from the
 * collected expenses on every recomposition.
 */
@Composable
fun ExpensesScreen(viewModel: QestliViewModel) {
    val context = LocalContext.current
    // PDF export is a suspend function, so it runs in this scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val expenses by viewModel.allExpenses.collectAsState()
    val contracts by viewModel.allContracts.collectAsState()
    val payments by viewModel.allPayments.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // Set by a card's edit button; a non-null value opens the form filled with that expense.
    val editingExpense = remember { mutableStateOf<Expense?>(null) }
    // Opens the form empty. It is separate from editingExpense, and the form shows when either one
    // is set.
    var showAddForm by remember { mutableStateOf(false) }
    // Null shows every expense; a category shows only that category's expenses.
    val selectedCategoryFilter = remember { mutableStateOf<String?>(null) }

    // Built from all expenses, not the filtered ones, so every chip stays available while a filter
    // is active. distinct keeps first-seen order, so categories [A, B, A] give chips [A, B] and
    // each chip key is unique.
    val categories = expenses.map { it.category }.distinct()
    val filter = selectedCategoryFilter.value
    // Matches the category string exactly, so variants that differ in spacing or spelling count as
    // separate categories.
    val shownExpenses = if (filter == null) expenses else expenses.filter { it.category == filter }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Text(
                "المصروفات التشغيلية",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp)
            )
            // The total sums shownExpenses, so it follows the active filter. With a filter set,
            // only that category's amounts are added.
            Text(
                "الإجمالي: ${ArabicFormatters.formatEgp(shownExpenses.sumOf { it.amount })}",
                fontSize = 13.sp,
                color = QestliTheme.colors.overdueContent,
                fontWeight = FontWeight.Bold
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both exports use the full expense list and ignore the selected chip.
                OutlinedButton(
                    onClick = { ArabicFormatters.shareText(context, "تقرير_المصروفات.csv", buildExpensesCsv(expenses)) },
                    content = ExpensesScreenSlots.exportCsvButtonLabel
                )
                Button(
                    onClick = { scope.launch { exportPnLPdf(context, viewModel, contracts, payments, expenses, settings) } },
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                    content = ExpensesScreenSlots.pnlPdfButtonLabel
                )
            }
            // With no expenses there are no categories, so the chip row is left out.
            if (categories.isNotEmpty()) {
                val chipContent = FilterChipItemContent(categories, selectedCategoryFilter)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The identity key lambda keys each chip by its category string. That is
                    // unique only because categories went through distinct().
                    items(
                        count = categories.size,
                        key = FilterChipKeyAt({ it }, categories),
                        contentType = FilterChipContentTypeAt(FilterChipNullContentType, categories)
                    ) { index -> chipContent(this, index) }
                }
            }
            // Shown both when no expenses exist and when none match the selected category.
            if (shownExpenses.isEmpty()) {
                Text(
                    "لا توجد مصروفات مسجلة",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 24.dp).align(Alignment.CenterHorizontally)
                )
            } else {
                val itemContent = ExpenseItemContent(shownExpenses, viewModel, editingExpense)
                // The 88 dp bottom padding lets the last card scroll clear of the floating button
                // drawn over this column.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 88.dp)
                ) {
                    // Keys are expense ids, cast from Any, and they must be unique among the shown
                    // expenses or LazyColumn throws. ExpenseNullContentType gives every item the
                    // same null content type.
                    items(
                        count = shownExpenses.size,
                        key = ExpenseKeyAt({ (it as Expense).id }, shownExpenses),
                        contentType = ExpenseContentTypeAt(ExpenseNullContentType, shownExpenses)
                    ) { index -> itemContent(this, index) }
                }
            }
        }

        // Drawn after the column inside the Box, so it sits on top, at the bottom end.
        FloatingActionButton(
            onClick = { showAddForm = true },
            containerColor = emeraldPrimary,
            contentColor = Color.White,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            content = ExpensesScreenSlots.addExpenseFabContent
        )
    }

    // Read once, so the open check and the expense handed to the dialog come from the same value.
    val expenseToEdit = editingExpense.value
    if (showAddForm || expenseToEdit != null) {
        // Both callbacks clear both flags. The dialog then leaves composition, and its remembered
        // fields start over the next time it opens.
        ExpenseFormDialog(
            expense = expenseToEdit,
            onDismiss = {
                showAddForm = false
                editingExpense.value = null
            },
            onSave = { expense ->
                viewModel.saveExpense(expense)
                showAddForm = false
                editingExpense.value = null
            }
        )
    }
}

/**
 * One expense: title, category and date, amount and reference, with edit and delete buttons.
 */
@Composable
fun ExpenseCardItem(expense: Expense, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(expense.title, fontWeight = FontWeight.Bold)
                Text(
                    "${expense.category} • ${ArabicFormatters.formatDate(expense.expenseDate)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The reference line appears only when the reference is not blank.
                if (expense.receiptOrRefNumber.isNotBlank()) {
                    Text("مرجع: ${expense.receiptOrRefNumber}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(
                ArabicFormatters.formatEgp(expense.amount),
                fontWeight = FontWeight.Bold,
                color = QestliTheme.colors.overdueContent
            )
            // The card only renders these buttons; the caller's callbacks decide what edit and
            // delete do.
            IconButton(onClick = onEdit, content = ExpensesScreenSlots.editExpenseIcon)
            IconButton(onClick = onDelete, content = ExpensesScreenSlots.deleteExpenseIcon)
        }
    }
}

/**
 * Add or edit form. A null expense starts empty; otherwise the fields start from it and the saved
 * copy keeps its id and date. Validation happens on press: a blank title or an amount not above
 * zero sets the error and leaves the form open.
 */
@Composable
private fun ExpenseFormDialog(expense: Expense?, onDismiss: () -> Unit, onSave: (Expense) -> Unit) {
    // These remember calls take no keys, so the fields read the expense only when the dialog
    // enters composition and do not follow later changes to it while the dialog stays open.
    var title by remember { mutableStateOf(expense?.title ?: "") }
    // This default category text is also used at save time when the category field is left blank.
    var category by remember { mutableStateOf(expense?.category ?: "نثريات") }
    // An existing amount is turned back into editable text through amountToText; a new expense
    // starts with an empty field.
    var amountText by remember { mutableStateOf(expense?.amount?.let { amountToText(it) } ?: "") }
    var reference by remember { mutableStateOf(expense?.receiptOrRefNumber ?: "") }
    var notes by remember { mutableStateOf(expense?.notes ?: "") }
    // Set only by a failed save press and never cleared while the dialog is open, so editing the
    // fields leaves an earlier message showing.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (expense == null) "تسجيل مصروف جديد" else "تعديل المصروف", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    title, { title = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = ExpensesScreenSlots.titleFieldLabel,
                    placeholder = ExpensesScreenSlots.titleFieldPlaceholder
                )
                // The number keyboard does not stop other text. The amount is parsed only on save:
                // "12.5" becomes 12.5, while "", "abc" or "1,5" fall back to 0.0 and are rejected.
                OutlinedTextField(
                    amountText, { amountText = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("المبلغ المدفوع *") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    category, { category = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("فئة المصروف") }
                )
                OutlinedTextField(
                    reference, { reference = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = ExpensesScreenSlots.referenceFieldLabel
                )
                OutlinedTextField(
                    notes, { notes = it }, modifier = Modifier.fillMaxWidth(), maxLines = 2,
                    label = ExpensesScreenSlots.notesFieldLabel
                )
                errorMessage?.let { Text(it, color = QestliTheme.colors.overdueContent, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val amount = amountText.toDoubleOrNull() ?: 0.0
                    if (title.isBlank() || amount <= 0) {
                        // Only the error is set; onSave is not called, so the dialog stays open
                        // with its input intact.
                        errorMessage = "يرجى إدخال بيان المصروف ومبلغ أكبر من الصفر"
                    } else {
                        // Fields not passed here take the Expense constructor's defaults; for an
                        // edit, the copy below overrides them.
                        val fields = Expense(
                            title = title.trim(),
                            category = category.trim().ifBlank { "نثريات" },
                            amount = amount,
                            receiptOrRefNumber = reference.trim(),
                            notes = notes.trim()
                        )
                        // When editing, the copy keeps the original id, expenseDate and
                        // paymentMethod, so the saved expense keeps the edited one's identity and
                        // date. A new expense keeps the defaults.
                        onSave(expense?.let { fields.copy(id = it.id, expenseDate = it.expenseDate, paymentMethod = it.paymentMethod) } ?: fields)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
                content = ExpensesScreenSlots.saveExpenseLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ExpensesScreenSlots.cancelLabel)
        }
    )
}

/** One line per expense under a header; text cells are quoted with embedded quotes doubled. */
private fun buildExpensesCsv(expenses: List<Expense>): String {
    // Doubles every embedded quote and wraps the text in quotes, so a"b is written as "a""b".
    // Commas and line breaks inside a value then stay within one cell.
    fun quoted(text: String) = "\"" + text.replace("\"", "\"\"") + "\""
    // The header has seven columns, matching the seven values appended for each expense.
    val csv = StringBuilder("التاريخ,بيان المصروف,الفئة,المبلغ (ج.م),طريقة الدفع,رقم الإيصال,ملاحظات\n")
    for (e in expenses) {
        // The amount is written unquoted, as Kotlin's Double text (for example 150.0); every other
        // cell goes through quoted.
        csv.append("${quoted(ArabicFormatters.formatDate(e.expenseDate))},${quoted(e.title)},${quoted(e.category)},${e.amount},${quoted(e.paymentMethod)},${quoted(e.receiptOrRefNumber)},${quoted(e.notes)}\n")
    }
    return csv.toString()
}

/**
 * Builds the profit-and-loss PDF and shares it. Profit counts as earned in proportion to what has
 * been collected against the contracts' totals; net figures take all expenses off.
 */
private suspend fun exportPnLPdf(
    context: Context,
    viewModel: QestliViewModel,
    contracts: List<Contract>,
    payments: List<PaymentRecord>,
    expenses: List<Expense>,
    settings: ShopSettings
) {
    val totalSalesVolume = contracts.sumOf { it.totalAmount }
    val expectedGrossProfit = contracts.sumOf { it.profitAmount }
    // Compares all collected payments with all contract totals; with no sales, the ratio is 0.0
    // instead of a division by zero. Example: totals of 10,000 and payments of 4,000 give 0.4.
    val collectionRatio = if (totalSalesVolume > 0.0) payments.sumOf { it.amount } / totalSalesVolume else 0.0
    // Clamped to the range 0 to 1, so payments above the contract totals cannot count more than
    // the expected profit. Continuing the example, an expected profit of 2,000 gives 800 realized;
    // with 300 in expenses, net realized is 500 and net expected is 1,700.
    val realizedGrossProfit = expectedGrossProfit * collectionRatio.coerceIn(0.0, 1.0)
    val totalExpenses = expenses.sumOf { it.amount }
    // The figures are passed by position, so the order of the six numbers must match the
    // generator's parameter order.
    val file = PdfReportGenerator.generatePnLReportPdf(
        context,
        totalSalesVolume,
        realizedGrossProfit,
        expectedGrossProfit,
        totalExpenses,
        realizedGrossProfit - totalExpenses,
        expectedGrossProfit - totalExpenses,
        expenses,
        settings
    )
    // A null file means the PDF was not produced, so the user sees a snackbar and nothing is
    // shared.
    if (file == null) {
        viewModel.showSnackbar("تعذر إنشاء ملف PDF")
    } else {
        PdfReportGenerator.sharePdfFile(context, file, "قائمة الأرباح والخسائر (P&L)")
    }
}
