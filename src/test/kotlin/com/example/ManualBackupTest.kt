/*
 * These tests check the manual backup screen. BackupScreen is composed in the theme, and
 * PickerRegistry answers every document picker it opens. document() maps a made-up content URI to
 * a real cache file through the shadow ContentResolver, so exports write real files and imports
 * read them. Each test starts from a database holding one customer and one contract with three
 * installments. The tests cover a plain export and its restore with preview and safety copy, an
 * encrypted file's password, refusal of a broken file, and a contracts CSV export.
 */
package com.example

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.BackupFileHelper
import com.example.data.local.encryptedBackupFile
import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.repository.QestliRepository
import com.example.ui.screens.BackupScreen
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.QestliViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.installAndroidKeyStoreStandIn

/** Answers every document picker the screen launches with [answer]. */
class PickerRegistry : ActivityResultRegistry() {
    /**
     * answer is handed back as the result, and a null answer gives a null result.
     */
    var answer: Uri? = null
    /**
     * The result is dispatched at once for the same request code, so the screen's callback runs
     * during its launch call. Input and options are ignored, so the same URI answers every picker
     * contract.
     */
    override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
        // The cast holds only for contracts whose result type is a nullable Uri.
        @Suppress("UNCHECKED_CAST")
        dispatchResult(requestCode, answer as O)
    }
}

@RunWith(RobolectricTestRunner::class)
class ManualBackupTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The same registry is held for the whole test, so document() can set the answer for the next
     * picker launch.
     */
    private val registry = PickerRegistry()
    private lateinit var db: AppDatabase
    private lateinit var repo: QestliRepository

    @Before
    fun setUp() {
        installAndroidKeyStoreStandIn()
        db = AppDatabase.getDatabase(context)
        repo = QestliRepository(db)
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            // The returned id ties the contract to this customer.
            val customerId = repo.saveCustomer(Customer(fullName = "Mona", phone = "0100"))
            // A contract with 3 installments and 900 left to pay creates 3 installment records
            // alongside it.
            repo.createContract(
                Contract(
                    contractNumber = "C-77", customerId = customerId, productName = "Fridge", cashPrice = 1000.0,
                    downPayment = 100.0, profitRate = 0.0, profitAmount = 0.0, totalAmount = 1000.0,
                    remainingAmount = 900.0, installmentsCount = 3, firstInstallmentDate = System.currentTimeMillis()
                )
            )
        }
        // The view model is built after seeding, so it starts with the seeded records.
        val vm = QestliViewModel(context)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { QestliAppTheme { BackupScreen(vm) } }
        }
    }

    /** A document the pickers hand back, read and written through the content resolver. */
    private fun document(file: File): Uri {
        // The URI is arbitrary. It only has to match what the shadow resolver is given.
        val uri = Uri.parse("content://qestli.test/${file.name}")
        // Each open creates a new FileOutputStream, which starts the file from empty.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // Setting the answer here makes the next picker hand back this document.
        registry.answer = uri
        return uri
    }

    // Dialog buttons sit in their own window, with no scrolling parent.
    private fun click(text: String) = node(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * The merged tree is searched, so labels inside a button are matched on the button node.
     */
    private fun node(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction = compose.onNode(matcher, useUnmergedTree = false)
    /**
     * With substring set, messages whose wording goes on past the given text still match.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The customer count is taken from the flow's first emission.
     */
    private fun customers() = runBlocking(Dispatchers.IO) { repo.getAllCustomers().first().size }
    private fun contracts() = runBlocking(Dispatchers.IO) { db.contractDao().getAllContracts().first() }
    /**
     * The document is registered before the click, so the open picker returns it.
     */
    private fun openFile(file: File) { document(file); click("فتح ملف من جهازي") }

    @Test
    fun exportThenRestoreIntoEmptiedDatabaseShowsThePreviewFirst() {
        val file = File(context.cacheDir, "export.json")
        document(file)
        // The plain export asks for confirmation before the save location is picked.
        click("نسخة خارجية واضحة الآن")
        click("موافق، حفظ الملف")
        await("تم حفظ ملف غير مشفّر", substring = true)
        assertTrue(file.readText().contains("C-77"))
        // A plain export records the last backup time.
        assertTrue(BackupFileHelper.getLastBackupTime(context) != null)

        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // Opening the file must show a preview first. The check below confirms the data is still
        // empty.
        openFile(file)
        // 1 customer, 1 contract and its 3 installments.
        await("النسخة فيها 5 سجل", substring = true)
        assertEquals(0, customers())
        click("استعادة")
        await("تمت الاستعادة.")
        assertEquals(1, customers())
        assertEquals(listOf("C-77"), contracts().map { it.contractNumber })
        // A safety copy is written before the restore replaces the data.
        assertTrue(File(context.noBackupFilesDir, "qestli-before-restore.json").exists())

        // The safety copy taken before the restore (the emptied data) goes out without counting as a backup.
        val lastBackup = BackupFileHelper.getLastBackupTime(context)
        val safety = File(context.cacheDir, "safety.json")
        document(safety)
        // The 5 ms pause means a save counted as a backup would record a different time.
        Thread.sleep(5)
        click("حفظ آخر نسخة أمان خارج التطبيق")
        compose.waitUntil(10_000) { safety.length() > 0 }
        // The safety copy holds the data from before the restore, which was empty, so it has no
        // C-77.
        assertTrue(!safety.readText().contains("C-77"))
        assertEquals(lastBackup, BackupFileHelper.getLastBackupTime(context))
    }

    @Test
    fun encryptedFileNeedsItsPassword() {
        // The seeded data is exported, then encrypted with a password into the file.
        val json = runBlocking(Dispatchers.IO) { repo.exportJsonBackup() }
        val file = File(context.cacheDir, "old.qest").apply { writeBytes(encryptedBackupFile(json, "s3cret".toCharArray())) }
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        openFile(file)
        node(hasSetTextAction()).performTextInput("wrong")
        click("متابعة")
        await("كلمة المرور غير صحيحة أو الملف تالف.")
        // The field is cleared before retyping, so the right password is not added to the wrong
        // one.
        node(hasSetTextAction()).performTextClearance()
        node(hasSetTextAction()).performTextInput("s3cret")
        click("متابعة")
        await("النسخة فيها 5 سجل", substring = true)
        click("استعادة")
        await("تمت الاستعادة.")
        assertEquals(listOf("C-77"), contracts().map { it.contractNumber })
    }

    @Test
    fun brokenFileIsRefusedAndDataStays() {
        // This JSON is cut off part-way through, so parsing it must fail.
        val file = File(context.cacheDir, "broken.json").apply { writeText("{\"customers\": [{\"id\": ") }
        openFile(file)
        await("تعذر فتح النسخة: ملف تالف أو غير متوافق", substring = true)
        // No preview must appear, and the data checked below stays as seeded.
        compose.onNodeWithText("معاينة النسخة").assertDoesNotExist()
        assertEquals(1, customers())
        assertEquals(listOf("C-77"), contracts().map { it.contractNumber })
    }

    @Test
    fun contractsCsvIsSavedFromTheBackupScreen() {
        val file = File(context.cacheDir, "contracts.csv")
        document(file)
        click("تصدير تقرير العقود (CSV)")
        // Choosing where to save opens the picker, which returns the document registered above.
        click("اختيار مكان الحفظ")
        await("تم تصدير التقرير")
        // The first line must be the header row and the second the contract's row with the
        // customer's name.
        val lines = file.readText().lines()
        assertTrue(lines[0].contains("رقم العقد"))
        assertTrue(lines[1].contains("C-77") && lines[1].contains("Mona"))
    }
}
