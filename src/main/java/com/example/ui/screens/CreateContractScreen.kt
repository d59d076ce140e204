/*
 * The form for a new contract: a customer and a product are chosen, then the cash price, down
 * payment, profit (as a rate or as an amount), installment count or a fixed installment amount,
 * interval, first due date and late-fee terms are entered. ContractCalculator works out the
 * profit, total and remaining amounts as the user types, and a fixed installment amount is split
 * through its FixedInstallmentPlan. When the view model holds an edit request the form opens
 * filled with that contract and saving replaces it instead of creating a new one.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Contract
import com.example.data.model.ContractCalculator
import com.example.ui.components.ArabicFormatters
import com.example.ui.components.amountToText
import com.example.ui.theme.statusOverdue
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QestliViewModel
import java.util.Calendar
import java.util.TimeZone

/**
 * The form keeps every field as text in local state and works out all derived values (cash, basis,
 * profitRate, amounts, plan, count) again on each recomposition. The summary card therefore
 * follows each keystroke, and the save button reads the same numbers the card shows. Nothing
 * reaches the view model until the save checks pass.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateContractScreen(viewModel: QestliViewModel) {
    val customers by viewModel.allCustomers.collectAsState()
    val products by viewModel.allProducts.collectAsState()
    val contracts by viewModel.allContracts.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // The edit request supplies three things: the contract, its firstRemainingDate and its prePaid
    // count. The form is seeded from all three, and it is null for a new contract.
    val editing by viewModel.editingContract.collectAsState()
    // The contract being replaced, or null for a new one. Every field starts from it.
    val old = editing?.contract

    // Each field is remembered with old as its key. When the edit request changes to another
    // contract, or to null, every field resets to the new starting values, and text typed for the
    // previous contract is dropped.
    var customerId by remember(old) { mutableStateOf(old?.customerId) }
    var productName by remember(old) { mutableStateOf(old?.productName ?: "") }
    // There is no text field for the category. It changes only when a product chip is picked, so a
    // new contract keeps this starting category unless a product is chosen.
    var productCategory by remember(old) { mutableStateOf(old?.productCategory ?: "أجهزة وموبايلات") }
    var serial by remember(old) { mutableStateOf(old?.serialOrImei ?: "") }
    var cashText by remember(old) { mutableStateOf(old?.let { amountToText(it.cashPrice) } ?: "") }
    var downText by remember(old) { mutableStateOf(old?.let { amountToText(it.downPayment) } ?: "") }
    // Only a stored profitType of "FIXED_AMOUNT" starts the form in amount mode. Any other stored
    // value, or a new contract, starts in rate mode.
    var profitByAmount by remember(old) { mutableStateOf(old?.profitType == "FIXED_AMOUNT") }
    var profitText by remember(old) {
        mutableStateOf(
            when {
                // settings is read only when this remember block runs. A default rate that reaches
                // settings later does not replace the text of a form that is already open, until
                // old changes.
                old == null -> amountToText(settings.defaultProfitRate)
                old.profitType == "FIXED_AMOUNT" -> amountToText(old.profitAmount)
                else -> amountToText(old.profitRate)
            }
        )
    }
    var countText by remember(old) { mutableStateOf(old?.installmentsCount?.toString() ?: "") }
    // The fixed installment amount always starts empty, even when editing. An edited contract is
    // therefore split by its stored count unless a fixed amount is typed again.
    var fixedText by remember(old) { mutableStateOf("") }
    var interval by remember(old) { mutableStateOf(old?.installmentInterval ?: "MONTHLY") }
    var firstDate by remember(old) {
        // For a new contract the first due date is the current time plus one calendar month, with
        // the time of day kept. Calendar clamps the day, so from the 31st of a 31-day month the
        // date lands on the last day of a shorter next month.
        mutableStateOf(editing?.firstRemainingDate ?: Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.timeInMillis)
    }
    // The grace days come from the contract being edited, or from the settings default for a new
    // one. Either way they are shown as integer text.
    var graceText by remember(old) { mutableStateOf((old?.gracePeriodDays ?: settings.defaultGraceDays).toString()) }
    // prePaid counts installments that were paid before the contract was registered here. It
    // starts at 0 for a new contract.
    var prePaidText by remember(old) { mutableStateOf((editing?.prePaid ?: 0).toString()) }
    var notes by remember(old) { mutableStateOf(old?.contractNotes ?: "") }
    // Only the save button sets this message. Because it is keyed on old, the message is cleared
    // when the form switches to another contract.
    var errorMessage by remember(old) { mutableStateOf<String?>(null) }

    // Empty or unparseable text, such as "" or "1.2.3", counts as 0.0, so a half-typed field gives
    // zero instead of throwing.
    val cash = cashText.toDoubleOrNull() ?: 0.0
    val down = downText.toDoubleOrNull() ?: 0.0
    val profitInput = profitText.toDoubleOrNull() ?: 0.0
    // An amount is turned into the rate it stands for on the financed basis (cash less down).
    val basis = (cash - down).coerceAtLeast(0.0)
    // In amount mode the amount becomes a percentage of the basis. With cash 10000, down 2000 and
    // an amount of 1600, the basis is 8000 and the rate is 1600 / 8000 × 100 = 20.0. When the down
    // payment reaches or passes the cash price, the basis is 0 and the rate is 0. In rate mode the
    // typed number is used as is.
    val profitRate = if (profitByAmount) (if (basis > 0) profitInput / basis * 100.0 else 0.0) else profitInput
    // compute always receives a rate, whichever mode is on. Its profitAmount, totalAfterDiscount
    // and remainingAmount feed both the summary card and the saved contract.
    val amounts = ContractCalculator.compute(cash, down, profitRate)
    // A plan exists only while the fixed field parses as a number. It is built from the remaining
    // amount and that installment value, and its count, installment and last values are read
    // below.
    val plan = fixedText.toDoubleOrNull()?.let { ContractCalculator.fixedInstallmentPlan(amounts.remainingAmount, it) }
    // A plan's count takes precedence over the typed count. Without a plan, the typed count is
    // used, or 0 if it does not parse, and the save check rejects 0.
    val count = plan?.count ?: (countText.toIntOrNull() ?: 0)

    // The back arrow and the cancel button share this lambda. It returns to the customer detail
    // when editing and to the dashboard otherwise, and it saves nothing.
    val leave = { viewModel.navigateTo(if (old != null) AppScreen.CUSTOMER_DETAIL else AppScreen.DASHBOARD) }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(if (old != null) "تعديل العقد ${old.contractNumber}" else "عقد تقسيط جديد", fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = leave) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
                }
            }
        )
        // weight(1f) gives the scrolling column the height left below the app bar, so the form
        // scrolls while the bar stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Customer
            Text("العميل:", fontWeight = FontWeight.Bold)
            if (customers.isEmpty()) {
                Text("لا يوجد عملاء، أضف عميلاً أولاً", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips are keyed by customer id. Tapping a chip only records its id, and a
                // chip shows as selected while that id matches customerId.
                items(customers, key = { it.id }) { c ->
                    FilterChip(
                        selected = customerId == c.id,
                        onClick = { customerId = c.id },
                        label = { Text(c.fullName, fontSize = 12.sp) },
                        modifier = Modifier.testTag("customer_chip_${c.id}")
                    )
                }
            }

            // Product
            if (products.isNotEmpty()) {
                Text("اختيار من المنتجات:", fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a product copies its name, category, serial and cash price into the
                    // fields, and all of them stay editable afterwards. A chip shows as selected
                    // only while productName equals the product's name exactly, so editing the
                    // name removes the highlight.
                    items(products, key = { it.id }) { p ->
                        FilterChip(
                            selected = productName == p.name,
                            onClick = {
                                productName = p.name
                                productCategory = p.category
                                serial = p.serialOrImei
                                cashText = amountToText(p.cashPrice)
                            },
                            label = { Text(p.name, fontSize = 12.sp) }
                        )
                    }
                }
            }
            OutlinedTextField(
                value = productName,
                onValueChange = { productName = it },
                label = { Text("اسم المنتج") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("contract_product_name")
            )
            OutlinedTextField(
                value = serial,
                onValueChange = { serial = it },
                label = { Text("السيريال / IMEI") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Price terms
            NumberField(cashText, { cashText = it }, "سعر الكاش", "contract_cash_price")
            NumberField(downText, { downText = it }, "الدفعة المقدمة", "contract_down_payment")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Switching mode keeps profitText as typed, so the same number is read in the
                // other way. For example, 20 means 20% in rate mode but an amount of 20 in amount
                // mode.
                FilterChip(selected = !profitByAmount, onClick = { profitByAmount = false }, label = { Text("نسبة ربح %") })
                FilterChip(selected = profitByAmount, onClick = { profitByAmount = true }, label = { Text("مبلغ ربح ثابت") })
            }
            NumberField(profitText, { profitText = it }, if (profitByAmount) "مبلغ الربح" else "نسبة الربح %", "contract_profit")

            // Schedule
            NumberField(countText, { countText = it }, "عدد الأقساط", "contract_count", enabled = plan == null, keyboardType = KeyboardType.Number)
            // Clearing this field, or typing text that is not a number, drops the plan and enables
            // the count field again.
            NumberField(fixedText, { fixedText = it }, "قيمة قسط ثابتة (اختياري)", "contract_fixed_installment")
            Text("دورية السداد:", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // interval stores the key (MONTHLY, BIWEEKLY or WEEKLY), and only the Arabic label
                // is shown on the chip.
                listOf("MONTHLY" to "شهري", "BIWEEKLY" to "كل أسبوعين", "WEEKLY" to "أسبوعي").forEach { (key, label) ->
                    FilterChip(selected = interval == key, onClick = { interval = key }, label = { Text(label) })
                }
            }
            // A date picked here arrives as local midnight, while the default first date keeps the
            // time of day it was created with.
            ContractDateField("تاريخ أول قسط", firstDate) { firstDate = it }
            NumberField(prePaidText, { prePaidText = it }, "أقساط مسددة قبل التسجيل", "contract_prepaid", keyboardType = KeyboardType.Number)

            NumberField(graceText, { graceText = it }, "أيام السماح", "contract_grace_days", keyboardType = KeyboardType.Number)
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("ملاحظات العقد") },
                maxLines = 3,
                modifier = Modifier.fillMaxWidth()
            )

            // Computed amounts
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("الربح: ${ArabicFormatters.formatEgp(amounts.profitAmount)}")
                    Text("إجمالي العقد: ${ArabicFormatters.formatEgp(amounts.totalAfterDiscount)}", fontWeight = FontWeight.Bold)
                    Text("المتبقي للتقسيط: ${ArabicFormatters.formatEgp(amounts.remainingAmount)}", modifier = Modifier.testTag("contract_remaining"))
                    // With a plan, the card shows its count, its regular installment and its last
                    // one. Otherwise it shows an equal split, for example 9600 / 12 = 800. The
                    // count > 0 guard keeps the split from dividing by zero.
                    if (plan != null) {
                        Text("${plan.count} قسط × ${ArabicFormatters.formatEgp(plan.installment)} (الأخير ${ArabicFormatters.formatEgp(plan.last)})")
                    } else if (count > 0) {
                        Text("قيمة القسط: ${ArabicFormatters.formatEgp(amounts.remainingAmount / count)}")
                    }
                }
            }

            errorMessage?.let {
                Text(it, color = statusOverdue, fontSize = 13.sp, modifier = Modifier.testTag("contract_error"))
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The checks run in order and only the first one that fails sets the message. When
                // all four pass, the message is cleared and the contract is built from the same
                // values the card shows.
                Button(
                    onClick = {
                        errorMessage = when {
                            customerId == null -> "يرجى اختيار العميل"
                            productName.isBlank() -> "يرجى إدخال اسم المنتج"
                            cash <= 0 -> "يرجى إدخال سعر الكاش"
                            count <= 0 -> "يرجى إدخال عدد الأقساط"
                            else -> null
                        }
                        val id = customerId
                        if (errorMessage == null && id != null) {
                            // A new contract gets id 0 and a freshly chosen number. An edited one
                            // keeps its id and contract number, so the replacement carries the
                            // same identity as the contract it replaces.
                            val contract = Contract(
                                id = old?.id ?: 0,
                                contractNumber = old?.contractNumber ?: nextContractNumber(contracts.map { it.contractNumber }),
                                customerId = id,
                                productName = productName.trim(),
                                productCategory = productCategory,
                                serialOrImei = serial.trim(),
                                cashPrice = cash,
                                downPayment = down,
                                profitRate = profitRate,
                                profitType = if (profitByAmount) "FIXED_AMOUNT" else "TOTAL_PERCENT",
                                profitAmount = amounts.profitAmount,
                                totalAmount = amounts.totalAfterDiscount,
                                remainingAmount = amounts.remainingAmount,
                                installmentsCount = count,
                                installmentInterval = interval,
                                firstInstallmentDate = firstDate,
                                gracePeriodDays = graceText.toIntOrNull() ?: 0,
                                contractNotes = notes.trim()
                            )
                            val prePaid = prePaidText.toIntOrNull() ?: 0
                            if (old != null) {
                                // The edit path passes both the old and the new contract with the
                                // prePaid count. The create path passes null as its second
                                // argument, plus the plan's installment, which is null when no
                                // fixed amount was typed.
                                viewModel.saveEditedContract(old, contract, prePaid)
                            } else {
                                viewModel.createContract(contract, null, prePaid, plan?.installment)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).testTag("contract_save_button")
                ) {
                    Text(if (old != null) "حفظ التعديل" else "إنشاء العقد", fontWeight = FontWeight.Bold)
                }
                OutlinedButton(onClick = leave) { Text("إلغاء") }
            }
        }
    }
}

/**
 * A thin wrapper over a single-line OutlinedTextField with a decimal keyboard by default. The text
 * is not filtered, so parsing is left to the callers.
 */
@Composable
private fun NumberField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Decimal
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/** The next free number of the form QST-<year>-<nnn>. */
private fun nextContractNumber(existing: List<String>): String {
    // The year comes from the device clock, but n starts from the count of every existing number,
    // whatever year each one carries.
    val year = Calendar.getInstance().get(Calendar.YEAR)
    var n = existing.size + 1
    // Starting at size + 1, n is increased until the formatted number is not taken. With two
    // existing numbers the first try ends in 003, and if that one exists it tries 004. padStart
    // only pads, so 7 becomes 007 and 1234 stays 1234.
    while ("QST-$year-${n.toString().padStart(3, '0')}" in existing) n++
    return "QST-$year-${n.toString().padStart(3, '0')}"
}

/**
 * A button showing a date that opens the date picker. The picker works on UTC midnights, so the
 * chosen day is carried over to the same day at local midnight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContractDateField(label: String, millis: Long, onChange: (Long) -> Unit) {
    // Whether the dialog is open is local to this field, and closing the dialog removes the picker
    // state from composition. Each opening therefore starts again from the current millis.
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
        Icon(Icons.Filled.CalendarMonth, contentDescription = null)
        Text("  $label: ${ArabicFormatters.formatDate(millis)}")
    }
    if (open) {
        val local = Calendar.getInstance().apply { timeInMillis = millis }
        val state = rememberDatePickerState(
            initialSelectedDateMillis = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { utc ->
                        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utc }
                        // This reverses the mapping: the UTC day the picker returns becomes
                        // midnight of the same day in the local zone. If nothing is selected,
                        // onChange is not called, but the dialog still closes.
                        onChange(Calendar.getInstance().apply {
                            clear()
                            set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                        }.timeInMillis)
                    }
                    open = false
                }) { Text("تم") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("إلغاء") } }
        ) {
            DatePicker(state = state)
        }
    }
}
