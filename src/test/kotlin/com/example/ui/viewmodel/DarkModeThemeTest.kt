/*
 * Toggles dark mode on the real view model twice. After each toggle it checks both the composed
 * theme's background color and the stored setting. The theme takes darkTheme from the settings
 * flow. The background read during composition is kept in a local, so the wait can compare it with
 * the light and dark colors.
 */
package com.example.ui.viewmodel

import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.ui.theme.BackgroundDark
import com.example.ui.theme.BackgroundLight
import com.example.ui.theme.QestliAppTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.installAndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DarkModeThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun darkModeTogglesTheSettingAndTheTheme() {
        installAndroidKeyStoreStandIn()
        // The database is emptied on an IO thread, so the view model starts with no stored
        // settings and, as the first wait shows, a light theme.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }
        val vm = QestliViewModel(ApplicationProvider.getApplicationContext())
        var background = Color.Unspecified
        compose.setContent {
            val settings by vm.settings.collectAsState()
            QestliAppTheme(darkTheme = settings.isDarkMode) { background = MaterialTheme.colorScheme.background; Box {} }
        }
        // The view model's flows resume on the main looper, which waitUntil alone does not run.
        fun waitFor(color: Color) = compose.waitUntil(5_000) {
            // Runs pending main-looper work, then sleeps briefly so database work off the main
            // thread can finish before the next check.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); background == color
        }
        waitFor(BackgroundLight)
        vm.toggleDarkMode()
        waitFor(BackgroundDark)
        // Reading the setting back from the repository shows the toggle persisted, and did not
        // only change the theme.
        assertTrue(runBlocking { vm.repository.getSettings() }.isDarkMode)
        vm.toggleDarkMode()
        waitFor(BackgroundLight)
        assertFalse(runBlocking { vm.repository.getSettings() }.isDarkMode)
    }
}
