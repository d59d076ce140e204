package com.example

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Customer
import com.example.data.model.ShopSettings
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.installAndroidKeyStoreStandIn

/** The start: the licence gate in front, then what it opens onto (PIN lock or MainAppContent). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The view model and the database are both built on this application context.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The database emptied, optionally given settings, and a fresh view model on it. */
    private fun viewModel(settings: ShopSettings? = null): QestliViewModel {
        val db = AppDatabase.getDatabase(context)
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            // Settings are written before the view model is built, so it reads them from the
            // start.
            settings?.let { db.settingsDao().insertOrUpdateSettings(it) }
        }
        return QestliViewModel(ApplicationProvider.getApplicationContext())
    }

    @get:Rule(order = 0) val keyStore = object : ExternalResource() {
        override fun before() = installAndroidKeyStoreStandIn()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /** What MainActivity composes once the gate is open: the settings' theme around LockedOrMainContent. */
    private fun open(vm: QestliViewModel) = compose.setContent {
        // Collecting settings makes the theme follow isDarkMode as it changes.
        val settings by vm.settings.collectAsState()
        QestliAppTheme(darkTheme = settings.isDarkMode) { LockedOrMainContent(vm) }
    }

    /**
     * onAllNodes returns an empty list when nothing matches, so no or several matches give false
     * instead of throwing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitForIdle inside the check lets recomposition and pending work settle before every test of
     * ok. The wait gives up after 10 seconds.
     */
    private fun until(ok: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); ok() }

    /**
     * Back is sent through the activity's OnBackPressedDispatcher on the UI thread, so it reaches
     * the app's back handlers.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun bottomTabsAndMenuNavigateAndBackReturnsAsBackHandlerSays() {
        val vm = viewModel()
        // The customer is saved before composing so the customers list has a row to open.
        runBlocking(Dispatchers.IO) { vm.repository.saveCustomer(Customer(fullName = "Samir", phone = "0100")) }
        open(vm)
        // Each tab label is paired with the screen the view model must then report. The walk ends
        // on the dashboard, so the next part starts there.
        listOf("العملاء" to AppScreen.CUSTOMERS, "التحصيل" to AppScreen.COLLECTION_TODAY,
            "التقارير" to AppScreen.REPORTS, "الإعدادات" to AppScreen.SETTINGS, "الرئيسية" to AppScreen.DASHBOARD
        ).forEach { (tab, screen) ->
            compose.onNodeWithText(tab).performClick()
            until { vm.currentScreen.value == screen }
        }

        // Customer detail steps back to customers, then customers back to the dashboard.
        compose.onNodeWithText("العملاء").performClick()
        // The list loads asynchronously, so the test waits for the customer's name before clicking
        // it.
        until { shown("Samir") }
        compose.onNodeWithText("Samir").performClick()
        until { vm.currentScreen.value == AppScreen.CUSTOMER_DETAIL }
        back()
        until { vm.currentScreen.value == AppScreen.CUSTOMERS }
        back()
        until { vm.currentScreen.value == AppScreen.DASHBOARD }

        // Each menu item is opened from the dashboard, and back must return to the dashboard.
        listOf("المنتجات" to AppScreen.PRODUCTS, "النسخ الاحتياطي" to AppScreen.BACKUP).forEach { (item, screen) ->
            compose.onNodeWithTag("top_bar_more_menu").performClick()
            compose.onNodeWithText(item).performClick()
            until { vm.currentScreen.value == screen }
            back()
            until { vm.currentScreen.value == AppScreen.DASHBOARD }
        }

        // The schedule steps back to the installment contract form.
        vm.navigateTo(AppScreen.CONTRACT_INSTALLMENTS)
        // Idling first lets the schedule screen compose and register its back handling before back
        // is sent.
        compose.waitForIdle()
        back()
        until { vm.currentScreen.value == AppScreen.INSTALLMENT_CONTRACT_FORM }
    }

    @Test
    fun aSnackbarMessageShowsAndClears() {
        val vm = viewModel()
        open(vm)
        // The message must appear, then be cleared by the view model, then disappear from the
        // screen.
        vm.showMessage("تم الحفظ")
        until { shown("تم الحفظ") }
        until { vm.snackbarMessage.value == null }
        until { !shown("تم الحفظ") }
    }

    @Test
    fun withAPinTheAppStartsLockedRefusesAWrongPinAndOpensOnTheRightOne() {
        val vm = viewModel(ShopSettings(isPinEnabled = true, pinCode = "4321"))
        open(vm)
        // The app must start locked and show the lock screen. The next line checks that the tabs
        // are not there.
        until { vm.isAppLocked.value && shown("التطبيق مقفول") }
        compose.onNodeWithText("الرئيسية").assertDoesNotExist()

        compose.onNodeWithTag("app_lock_pin").performTextInput("1111")
        compose.onNodeWithText("فتح").performClick()
        until { shown("الرقم السري غير صحيح") }
        assertTrue(vm.isAppLocked.value)

        // Replacement is used rather than input, which would add to the "1111" already typed.
        compose.onNodeWithTag("app_lock_pin").performTextReplacement("4321")
        compose.onNodeWithText("فتح").performClick()
        until { shown("الرئيسية") }
        assertFalse(vm.isAppLocked.value)
        // Unlocking must land on the dashboard.
        assertEquals(AppScreen.DASHBOARD, vm.currentScreen.value)
    }
}

/** Launches MainActivity itself: with the licence in force it shows the activation gate. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule(order = 0) val keyStore = object : ExternalResource() {
        override fun before() = installAndroidKeyStoreStandIn()
    }
    /**
     * This rule launches the real MainActivity, with the licence check in force.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsAtTheActivationGateWithItsRequestCode() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The gate must show exactly the package name and the request code joined by "|".
        val request = "${context.packageName}|${OfflineLicense(context).requestCode()}"
        // The check waits up to 5 seconds, since the request text may appear only after the first
        // frames.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(request).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("نسخ كود الطلب").assertExists()
        // The app itself stays behind the gate.
        compose.onNodeWithText("الرئيسية").assertDoesNotExist()
    }
}
