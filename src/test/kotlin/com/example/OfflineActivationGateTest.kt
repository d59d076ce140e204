package com.example

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.installAndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineActivationGateTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var vm: QestliViewModel

    @Before
    fun setUp() {
        installAndroidKeyStoreStandIn()
        // Room refuses main-thread queries, so the tables are cleared on IO.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(context).clearAllTables() }
        vm = QestliViewModel(ApplicationProvider.getApplicationContext())
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun gateShowsRequestKeepsContentHiddenAndRefusesAMadeUpCode() {
        // The placeholder text stands for the app's content, so its presence shows whether the
        // gate let it through.
        compose.setContent { OfflineActivationGate(vm) { Text("محتوى التطبيق") } }
        val request = "${context.packageName}|${OfflineLicense(context).requestCode()}"
        compose.waitUntil(5_000) { shown(request) }
        compose.onNodeWithText("نسخ كود الطلب").performClick()
        // primaryClip must be set by the copy click, or this line throws.
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(request, clip.getItemAt(0).text.toString())
        compose.onNodeWithText("محتوى التطبيق").assertDoesNotExist()

        // With the field still empty, the activate button must be disabled.
        compose.onNodeWithText("تفعيل").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("bm90LWEtY29kZQ.c2lnbmF0dXJl")
        compose.onNodeWithText("تفعيل").assertIsEnabled().performClick()
        // After a refused code the gate stays shut, and the placeholder content is still absent.
        compose.waitUntil(5_000) { shown("الكود غير صالح لهذا التثبيت أو نسخة البرنامج غير مجهزة") }
        compose.onNodeWithText("محتوى التطبيق").assertDoesNotExist()
    }
}
