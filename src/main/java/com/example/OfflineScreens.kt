/*
 * Shows the offline license screens and the manual backup tools. OfflineActivationGate checks the
 * license in the background and shows the app content only once the install is active; until then
 * it shows the request code, a field for the activation code and a backup panel that cannot
 * restore. ManualBackupPanel moves data through a few shared state slots: a click fills
 * pendingExport, pendingBytes or pendingJson, and a launcher callback or dialog then takes that
 * value and clears it. TrialStatusBanner gives the result of an activation attempt to its caller,
 * which reports back through a Boolean callback.
 */
package com.example

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.local.BackupFileHelper
import com.example.ui.viewmodel.QestliViewModel
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps content behind the offline license check. The gate and its activation form render in place
 * of content until active turns true, either from the startup check or from a valid code.
 */
@Composable
fun OfflineActivationGate(viewModel: QestliViewModel, content: @Composable () -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // Built once per composition, so the startup check and the activation button use the same
    // OfflineLicense instance.
    val license = remember { OfflineLicense(context) }
    val activeState = remember { mutableStateOf(false) }; var active by activeState
    var request by remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }; var code by codeState
    // Starts with the "checking activation" message so the screen is not blank while the
    // background check runs.
    val statusState = remember { mutableStateOf("جارٍ فحص التفعيل") }; var status by statusState
    val readyState = remember { mutableStateOf(false) }; var ready by readyState
    var showBackup by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per composition. A failure leaves request blank and active
    // false, which keeps the activate button disabled. ready is set in both cases so the button
    // can enable once a request exists.
    LaunchedEffect(Unit) {
        // offlineActivationResult returns a pair: its first value becomes the request code and its
        // second value decides whether the gate opens right away.
        withContext(Dispatchers.IO) { offlineActivationResult(license) }
            .onSuccess { (r, a) -> request = r; active = a; status = "" }
            .onFailure { status = "تعذر تجهيز هوية التثبيت. لا تمسح بيانات التطبيق." }
        ready = true
    }
    // The only place content is shown. While active is false, content is not composed at all.
    if (active) content() else Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("تفعيل قسّطلي", style = MaterialTheme.typography.headlineSmall)
            Text("ترخيص لهذا التثبيت، دائم أو تجريبي. الدفع والتفعيل عن طريق صاحب البرنامج فقط.")
            Text("بعد السوفت أو تغيير الموبايل اطلب كود تفعيل جديد، واسترجع ملف النسخة الاحتياطية المحفوظ عندك.")
            // Flags builds made without the owner's verification key.
            if ("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqUum5r5xGGoMARTUoka46JpM1qBRc8Eux+I/6i3Sbnf8tnUVaTOXOvycTvLDyaELUFyZtf9+HJq2PYd7z1FqcQ==".isBlank()) Text("نسخة إعداد غير جاهزة للبيع: لم يُضف مفتاح التحقق الخاص بالمالك بعد.", color = MaterialTheme.colorScheme.error)
            if (request.isNotBlank()) {
                // The text the user sends is the package name joined to the request by a pipe, for
                // example "com.example|<request>". The copy button below puts the same string on
                // the clipboard.
                Text("ابعت كود الطلب ده لصاحب البرنامج:"); SelectionContainer { Text("${context.packageName}|$request") }
                OutlinedButton({ val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cb.setPrimaryClip(ClipData.newPlainText("Qestli request", "${context.packageName}|$request")); status = "تم نسخ كود الطلب" }) { Text("نسخ كود الطلب") }
            }
            // An edit that would make the text longer than 4096 characters is dropped whole, not
            // cut short, so a paste over the limit leaves the previous text in place.
            OutlinedTextField(code, { if (it.length <= 4_096) code = it }, Modifier.fillMaxWidth(), label = { Text("كود التفعيل") })
            // Clearing ready first disables the button while the IO call runs, which blocks a
            // second tap. active changes only from the result, and a failed code keeps the gate
            // shut with an error message.
            Button({ scope.launch { runActivation(viewModel, readyState, license, codeState, activeState, statusState) } }, enabled = ready && code.isNotBlank() && request.isNotBlank()) { Text("تفعيل") }
            Text(status)
            Text("حفظ بياناتك لا يتوقف على التفعيل. بدون إنترنت لا يمكن إيقاف النسخة القديمة عن بُعد.")
            OutlinedButton({ showBackup = !showBackup }) { Text("فتح نسخة احتياطية يدوية") }
            // canRestore is false here, so from the gate the user can only export or share data,
            // not replace it.
            if (showBackup) ManualBackupPanel(viewModel, canRestore = false)
        }
    }
}
/** Reads the chosen file completely; a null stream throws, like a failed read. */
internal fun readBackupBytes(context: Context, uri: Uri): ByteArray =
    requireNotNull(context.contentResolver.openInputStream(uri)?.use { it.readBytes() })
/**
 * Decodes a backup file and prepares a read-only preview before any restore: the JSON waits in
 * restorePayload and restoreSummary tells what a restore would replace. Throws for a wrong
 * password and for a file that is no backup.
 */
internal suspend fun inspectBackup(viewModel: QestliViewModel, restorePayload: MutableState<String?>, restoreSummary: MutableState<String>, bytes: ByteArray, filePassword: CharArray = CharArray(0)) {
    val json = withContext(Dispatchers.Default) { BackupFileHelper.decodeBackup(bytes, filePassword) }
    val preview = withContext(Dispatchers.Default) { requireNotNull(viewModel.inspectJsonBackup(json)) }
    restorePayload.value = json
    restoreSummary.value = "النسخة فيها ${preview.totalRecordsCount} سجل. الاستعادة هتستبدل بيانات الجهاز الحالية بالكامل، مش هتدمجها."
}
/**
 * Exports, shares and restores backups by hand. Restoring always goes through a preview dialog,
 * and an encrypted file first goes through a password dialog.
 */
@Composable fun ManualBackupPanel(viewModel: QestliViewModel, canRestore: Boolean = true) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }; var busy by busyState; val statusState = remember { mutableStateOf<String?>("") }; var status by statusState
    // pendingExport carries bytes from the click that prepared them to the document launcher's
    // callback. countsAsBackup decides whether a successful save updates the "last manual save"
    // time shown below.
    val pendingExportState = remember { mutableStateOf<ByteArray?>(null) }; var pendingExport by pendingExportState; val countsAsBackupState = remember { mutableStateOf(true) }; var countsAsBackup by countsAsBackupState
    val pendingJsonState = remember { mutableStateOf<String?>(null) }; var pendingJson by pendingJsonState; val previewMessageState = remember { mutableStateOf("") }; val previewMessage by previewMessageState
    val pendingBytesState = remember { mutableStateOf<ByteArray?>(null) }; var pendingBytes by pendingBytesState; val passwordState = remember { mutableStateOf("") }; var password by passwordState; val restoreHintState = remember { mutableStateOf("") }; var restoreHint by restoreHintState
    // Holds "save" or "share" while the warning dialog for an unencrypted export is open; null
    // hides the dialog.
    var exportAction by remember { mutableStateOf<String?>(null) }
    // Read once when the panel is first composed. It is set again only after a save that counts
    // as a backup.
    val lastSaveState = remember { mutableStateOf<Long?>(BackupFileHelper.getLastBackupTime(context)) }; val lastSave by lastSaveState
    // pendingExport is read and cleared before the uri is checked, so cancelling the file picker
    // throws the prepared bytes away. countsAsBackup goes back to true after every save attempt.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val bytes = pendingExport; pendingExport = null; if (uri != null && bytes != null) scope.launch {
            saveManualBackup(viewModel, busyState, context, uri, bytes, countsAsBackupState, lastSaveState, statusState)
            countsAsBackup = true
        }
    }
    // Writes the stored safety file's raw bytes unchanged. Unlike save, it never touches lastSave.
    val saveOldSafety = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val bytes = pendingExport; pendingExport = null; if (uri != null && bytes != null) scope.launch {
            saveOldSafety(busyState, context, uri, bytes, statusState)
        }
    }
    // Reads the chosen file completely. If the encrypted-format check matches, the bytes wait in
    // pendingBytes for a password; any other file goes straight to inspectBackup.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            status = ""
            openManualBackup(busyState, context, uri, pendingBytesState, passwordState, restoreHintState, viewModel, pendingJsonState, previewMessageState, statusState)
        }
    }
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        AutoBackupControls()
        HorizontalDivider(); Text("نسخة احتياطية يدوية بدون تشفير", style = MaterialTheme.typography.titleMedium)
        Button({ exportAction = "save" }, enabled = !busy) { Text("نسخة خارجية واضحة الآن") }
        OutlinedButton({ exportAction = "share" }, enabled = !busy) { Text("مشاركة نسخة خارجية") }
        Text(if (lastSave == null) "لسه مفيش نسخة يدوية محفوظة." else "آخر حفظ يدوي: ${DateFormat.getDateTimeInstance().format(Date(lastSave!!))}", style = MaterialTheme.typography.bodySmall)
        if (canRestore) {
            HorizontalDivider(); Text("استعادة", style = MaterialTheme.typography.titleMedium)
            OutlinedButton({ status = ""; open.launch(arrayOf("*/*")) }, enabled = !busy) { Text("فتح ملف من جهازي") }
            // Shown only when a pre-restore safety file exists. If both exist, the .json one is
            // chosen.
            // countsAsBackup is set false there, so that saving this older snapshot does not change
            // the last manual save time.
            if (File(context.noBackupFilesDir, "qestli-before-restore.json").exists() || File(context.noBackupFilesDir, "qestli-before-restore.qest").exists()) OutlinedButton({
                status = ""
                scope.loadSafetyCopyForSave(context, saveOldSafety, save, busyState, pendingExportState, countsAsBackupState, statusState)
            }, enabled = !busy) { Text("حفظ آخر نسخة أمان خارج التطبيق") }
        }
        HorizontalDivider(); Text("تذكير يومي", style = MaterialTheme.typography.titleMedium); BackupReminderControls()
        // The spinner appears only while busy. The status text stays visible in either case.
        if (busy) CircularProgressIndicator(); Text(status.orEmpty())
        Text("ملفات .qest القديمة تحتاج كلمة مرورها عند فتحها فقط.", style = MaterialTheme.typography.bodySmall)
    }
    // Asks for confirmation before an unencrypted export. The dialog cannot be dismissed while a
    // job is running.
    if (exportAction != null) AlertDialog(
        onDismissRequest = { if (!busy) exportAction = null },
        confirmButton = {
            Button({
                // The action is read and exportAction cleared before the launch, so the dialog
                // closes at once and the coroutine keeps the chosen action.
                val action = exportAction; exportAction = null
                scope.launch {
                    busy = true
                    status = ""
                    runCatching { withContext(Dispatchers.Default) { viewModel.exportEmergencyReadableBackupJson() } }
                        .onSuccess { json ->
                            if (action == "share") BackupFileHelper.shareBackup(context, json.toByteArray())
                            else { pendingExport = json.toByteArray(); countsAsBackup = true; save.launch("Qestli-unencrypted-${java.time.LocalDate.now()}.json") }
                        }
                        .onFailure { status = "تعذر تجهيز نسخة خارجية أولاً. البيانات لم تتغير." }
                    busy = false
                }
            }, enabled = !busy) { Text("موافق، حفظ الملف") }
        },
        dismissButton = { TextButton({ exportAction = null }, enabled = !busy) { Text("إلغاء") } },
        title = { Text("نسخة بدون تشفير") },
        text = { Text("الملف ده بدون تشفير ولا كلمة مرور. احفظه في مكان آمن.") })
    // Asks for the password of an encrypted file. If decoding or preview fails, the dialog stays
    // open and shows a hint.
    if (pendingBytes != null) AlertDialog(
        onDismissRequest = { if (!busy) { pendingBytes = null; password = "" } },
        confirmButton = {
            Button({
                val bytes = pendingBytes
                if (bytes != null) {
                    // Copies the password into a separate char array for inspect. The array is
                    // wiped after the attempt, whether it succeeded or not.
                    val chars = password.toCharArray()
                    scope.launch {
                        busy = true
                        runCatching { inspectBackup(viewModel, pendingJsonState, previewMessageState, bytes, chars) }
                            .onSuccess { pendingBytes = null; password = ""; restoreHint = "" }
                            .onFailure { restoreHint = "كلمة المرور غير صحيحة أو الملف تالف." }
                        chars.fill('\u0000')
                        busy = false
                    }
                }
            }, enabled = !busy && password.isNotEmpty()) { Text("متابعة") }
        },
        dismissButton = { TextButton({ pendingBytes = null; password = "" }, enabled = !busy) { Text("إلغاء") } },
        title = { Text("ملف محمي بكلمة مرور") },
        text = { Column { Text("اكتب كلمة مرور الملف القديمة لفحصه. النسخ الجديدة لا تحتاج كلمة مرور."); OutlinedTextField(password, { password = it }, enabled = !busy, label = { Text("كلمة المرور") }, visualTransformation = PasswordVisualTransformation()); Text(restoreHint) } })
    // Confirms the full replacement that the preview describes. pendingJson is cleared after the
    // attempt whatever the result, so a failed restore needs the file to be opened again.
    if (pendingJson != null) AlertDialog(
        onDismissRequest = { if (!busy) pendingJson = null },
        confirmButton = {
            Button({
                val json = pendingJson
                if (json != null) scope.launch {
                    busy = true
                    runCatching { viewModel.restoreJsonBackup(context, json) }
                        .onSuccess { status = "تمت الاستعادة." }
                        .onFailure { status = "تعذرت الاستعادة. البيانات لم تتغير." }
                    pendingJson = null
                    busy = false
                }
            }, enabled = !busy) { Text("استعادة") }
        },
        dismissButton = { TextButton({ pendingJson = null }, enabled = !busy) { Text("إلغاء") } },
        title = { Text("معاينة النسخة") },
        text = { Text("$previewMessage هتتحفظ نسخة أمان غير مشفّرة داخل التطبيق قبل الاستبدال. دي مش بديل لنسختك الخارجية، وبتتمسح مع التطبيق أو السوفت.") })
}
/**
 * Shows nothing when state is null or when TrialPolicy.bannerText returns null. Otherwise it shows
 * a card and an activation dialog that reports its result through onActivate.
 */
@Composable fun TrialStatusBanner(state: TrialPolicy.State?, onActivate: (String, (Boolean) -> Unit) -> Unit) {
    if (state == null) return
    val bannerText = TrialPolicy.bannerText(state) ?: return
    var showDialog by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A blocked state uses the error container color; any other state uses the secondary container
    // color.
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (state.blocked) MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(bannerText, style = MaterialTheme.typography.bodyMedium)
            TextButton({ code = ""; error = ""; showDialog = true }) {
                Text(if (state.blocked) "عندي كود تفعيل دائم" else "تفعيل دائم")
            }
        }
    }
    // Stays open while busy. It closes only after onActivate reports success through its callback.
    if (showDialog) AlertDialog(
        onDismissRequest = { if (!busy) showDialog = false },
        title = { Text("تفعيل قسّطلي") },
        text = {
            Column {
                Text("الصق كود التفعيل اللي بعته لك صاحب البرنامج. البيانات والعقود والمدفوعات المسجلة مش بتتغير.")
                OutlinedTextField(
                    code,
                    { if (it.length <= 4_096) code = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("كود التفعيل") }
                )
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy = true
                    error = ""
                    onActivate(code) { ok ->
                        busy = false
                        // A successful activation closes the dialog and clears the code. A failure
                        // keeps the dialog open and shows the error text.
                        if (ok) {
                            showDialog = false
                            code = ""
                        } else error = "الكود غير صالح لهذا التثبيت أو مش كود تفعيل دائم"
                    }
                },
                enabled = !busy && code.isNotBlank()
            ) { Text("تفعيل") }
        },
        dismissButton = { TextButton({ showDialog = false }, enabled = !busy) { Text("إلغاء") } }
    )
}
