/*
 * Edits the shop settings: shop details, default profit rate, late fee and grace days, the WhatsApp
 * reminder template and the PIN lock, saved together through updateSettings. Dark mode switches at
 * once through setDarkMode. Restoring the demo data and clearing all data each ask for a
 * confirmation first.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.amountToText
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.emeraldPrimary
import com.example.ui.viewmodel.QestliViewModel

/**
 * Reads the settings flow as Compose state, so each new settings value recomposes the screen. The
 * form fields are local copies that reach storage only through the save button; the confirmation
 * flags and the error text are also local.
 */
@Composable
fun SettingsScreen(viewModel: QestliViewModel) {
    val settings by viewModel.settings.collectAsState()
    // The fields restart from the stored settings whenever they change, except for dark mode,
    // which is saved on its own and must not wipe unsaved edits.
    val formKey = settings.copy(isDarkMode = false)
    // Keying on formKey means a new settings value that differs in anything but dark mode replaces
    // any typed text with the stored value. If a save comes back through settings, the fields then
    // show the stored, trimmed values.
    var shopName by remember(formKey) { mutableStateOf(settings.shopName) }
    var shopPhone by remember(formKey) { mutableStateOf(settings.shopPhone) }
    var shopAddress by remember(formKey) { mutableStateOf(settings.shopAddress) }
    var commercialReg by remember(formKey) { mutableStateOf(settings.commercialReg) }
    // The rate is edited as text and parsed only on save, so half-typed input such as "12." can
    // sit in the field without error.
    var profitRate by remember(formKey) { mutableStateOf(amountToText(settings.defaultProfitRate)) }
    var graceDays by remember(formKey) { mutableStateOf(settings.defaultGraceDays.toString()) }
    var whatsappTemplate by remember(formKey) { mutableStateOf(settings.whatsappTemplate) }
    var pinEnabled by remember(formKey) { mutableStateOf(settings.isPinEnabled) }
    var pinCode by remember(formKey) { mutableStateOf(settings.pinCode) }
    // These three are not keyed on formKey, so a settings change leaves an open dialog or a shown
    // error in place.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("الإعدادات", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

        SettingsSection("بيانات المحل")
        OutlinedTextField(shopName, { shopName = it }, label = { Text("اسم المحل") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            shopPhone, { shopPhone = it }, label = { Text("رقم الهاتف") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(shopAddress, { shopAddress = it }, label = { Text("العنوان") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(commercialReg, { commercialReg = it }, label = { Text("السجل التجاري") }, singleLine = true, modifier = Modifier.fillMaxWidth())

        SettingsSection("الإعدادات المالية الافتراضية")
        OutlinedTextField(
            profitRate, { profitRate = it }, label = { Text("نسبة الربح الافتراضية %") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
        )
        // Parsed with toIntOrNull on save: "7" becomes 7, but "7.5" or an empty field keeps the
        // stored days. A value such as "-3" parses and is saved as given.
        OutlinedTextField(
            graceDays, { graceDays = it }, label = { Text("أيام السماح") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
        )

        SettingsSection("رسالة تذكير واتساب")
        // Unlike the other text fields, the template may span several lines and is saved without
        // trimming.
        OutlinedTextField(whatsappTemplate, { whatsappTemplate = it }, label = { Text("نص الرسالة") }, minLines = 3, modifier = Modifier.fillMaxWidth())
        // The placeholders are shown only as a hint. Nothing on this screen checks that the
        // template uses them.
        Text(
            "المتغيرات: {الاسم} {المنتج} {المبلغ} {الموعد} {المتبقي} {المحل}",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SettingsSection("الحماية والمظهر")
        // Toggling changes only local state. The lock is stored only when the save button is
        // pressed.
        SettingsSwitchRow("قفل التطبيق برمز PIN", pinEnabled) { pinEnabled = it }
        // Hiding the field does not clear pinCode, so turning the lock back on shows the last
        // typed code.
        if (pinEnabled) {
            OutlinedTextField(
                pinCode, { pinCode = it }, label = { Text("رمز PIN") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth()
            )
        }
        // Reads and writes the stored flag directly, bypassing the form. Because formKey ignores
        // isDarkMode, switching here leaves unsaved edits untouched.
        SettingsSwitchRow("الوضع الداكن", settings.isDarkMode) { viewModel.setDarkMode(it) }

        // The message stays until the next save press, because only a valid save clears it.
        errorMessage?.let { Text(it, color = QestliTheme.colors.overdueContent, fontSize = 12.sp) }
        // isBlank rejects an empty code and one of only spaces. Digits and length are not checked.
        Button(
            onClick = {
                if (pinEnabled && pinCode.isBlank()) {
                    // A lock without a code could never be opened.
                    errorMessage = "يرجى إدخال رمز PIN أو إيقاف القفل"
                } else {
                    errorMessage = null
                    // Copying from settings keeps every field this form does not edit, dark mode
                    // included. When the lock is off, the old pinCode is kept, not cleared, so
                    // re-enabling it later starts from that code.
                    viewModel.updateSettings(
                        settings.copy(
                            shopName = shopName.trim(),
                            shopPhone = shopPhone.trim(),
                            shopAddress = shopAddress.trim(),
                            commercialReg = commercialReg.trim(),
                            defaultProfitRate = profitRate.toDoubleOrNull() ?: settings.defaultProfitRate,
                            defaultGraceDays = graceDays.toIntOrNull() ?: settings.defaultGraceDays,
                            whatsappTemplate = whatsappTemplate,
                            isPinEnabled = pinEnabled,
                            pinCode = if (pinEnabled) pinCode.trim() else settings.pinCode
                        )
                    )
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("حفظ الإعدادات", color = Color.White, fontWeight = FontWeight.Bold)
        }

        SettingsSection("البيانات")
        // Like the clear button below, this only raises a flag. The dialog and the view-model call
        // happen in the confirmation block after the Column.
        OutlinedButton(onClick = { confirmReset = true }, modifier = Modifier.fillMaxWidth()) {
            Text("استعادة البيانات التجريبية")
        }
        OutlinedButton(onClick = { confirmClear = true }, modifier = Modifier.fillMaxWidth()) {
            Text("مسح كافة البيانات", color = QestliTheme.colors.overdueContent)
        }
    }

    // The dialogs sit outside the scrolling Column. Each flag is reset before the view-model call,
    // so the dialog closes even if that call changes settings and resets the form.
    if (confirmReset) {
        ConfirmDataDialog(
            title = "استعادة البيانات التجريبية",
            message = "سيتم استبدال البيانات الحالية بالبيانات التجريبية. هل تريد المتابعة؟",
            onConfirm = {
                confirmReset = false
                viewModel.resetDemoData()
            },
            onDismiss = { confirmReset = false }
        )
    }
    if (confirmClear) {
        ConfirmDataDialog(
            title = "مسح كافة البيانات",
            message = "سيتم حذف جميع العملاء والعقود والمدفوعات والمنتجات والمصروفات نهائياً. هل أنت متأكد؟",
            onConfirm = {
                confirmClear = false
                viewModel.clearAllData()
            },
            onDismiss = { confirmClear = false }
        )
    }
}

/**
 * Section headings add 8dp of top padding on top of the Column's 8dp spacing, so each group stands
 * a little apart from the one above.
 */
@Composable
private fun SettingsSection(title: String) {
    Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Used for both the PIN lock and dark mode. The caller decides whether a toggle stays local or is
 * saved at once.
 */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and the switch read as one control.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight takes all spare width, so the switch sits at the row's far end whatever the
        // label length.
        Text(label, modifier = Modifier.weight(1f))
        // With a null handler, the Switch only shows the state and takes no clicks itself. Taps go
        // to the row's toggleable, so a change is reported once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Tapping outside or pressing back calls onDismiss, exactly like the cancel button. Only the
 * confirm button runs the destructive action.
 */
@Composable
private fun ConfirmDataDialog(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message) },
        confirmButton = {
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = QestliTheme.colors.overdueContent)) {
                // White text on the overdueContent color marks the button as the destructive
                // choice, matching the clear-data button's text.
                Text("تأكيد", color = Color.White)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء") }
        }
    )
}
