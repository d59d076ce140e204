package com.example.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import stubs.installAndroidKeyStoreStandIn

/** The app database emptied before each test, a real view model on it, and a screen shown in the app theme. */
abstract class ScreenTestBase {
    @get:Rule
    val compose = createComposeRule()
    lateinit var db: AppDatabase
    lateinit var vm: QestliViewModel

    @Before
    fun openApp() {
        installAndroidKeyStoreStandIn()
        db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        vm = QestliViewModel(ApplicationProvider.getApplicationContext())
    }

    fun show(screen: @androidx.compose.runtime.Composable (QestliViewModel) -> Unit) =
        compose.setContent { QestliAppTheme { screen(vm) } }

    /** Waits (through the main looper and Room's threads) until a node matching [matcher] is there or, with [gone], is not. */
    fun await(matcher: SemanticsMatcher, gone: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() != gone
    }

    /** Waits until [ok] holds, letting the main looper run the view model's coroutines between checks. */
    fun until(ok: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); ok() }

    fun <T> dbValue(block: suspend AppDatabase.() -> T): T = runBlocking(Dispatchers.IO) { db.block() }
}
