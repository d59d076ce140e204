/*
 * Edits shop settings on the settings screen and checks the stored settings row through the DAO.
 * This includes a save that is refused for a PIN lock with no code, then a dark-mode flip that
 * must keep the saved name. A second test shows the demo-data restore and the full wipe act only
 * after their dialogs are confirmed. Text fields are cleared before typing, so the new values
 * replace the seeded ones.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.model.Expense
import com.example.data.model.ShopSettings
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * At this 400 by 1000 dp size, fields lower in the form are reached with performScrollTo before
 * they are used.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SettingsScreenTest : ScreenTestBase() {

    /**
     * Reads the stored settings row, which may be null. Callers use !! once a row is known to
     * exist.
     */
    private fun stored() = dbValue { settingsDao().getSettings() }

    /**
     * The toggleable node must carry the label's text itself, which keeps the switch apart from
     * other nodes with the same words.
     */
    private fun switchOf(label: String) = compose.onNode(isToggleable() and hasText(label))

    @Test
    fun settingsAreSavedReadBackAndDarkModeSwitches() {
        dbValue { settingsDao().insertOrUpdateSettings(ShopSettings(shopName = "محل الأمل", defaultGraceDays = 3)) }
        show { SettingsScreen(it) }
        await(hasText("محل الأمل"))

        compose.onNodeWithText("اسم المحل").performTextClearance()
        compose.onNodeWithText("اسم المحل").performTextInput("محل النور")
        compose.onNodeWithText("أيام السماح").performScrollTo().performTextClearance()
        compose.onNodeWithText("أيام السماح").performTextInput("5")
        // A PIN lock without a code is refused and nothing is written.
        switchOf("قفل التطبيق برمز PIN").performScrollTo().performClick()
        compose.onNodeWithText("حفظ الإعدادات").performScrollTo().performClick()
        compose.onNodeWithText("يرجى إدخال رمز PIN أو إيقاف القفل").assertExists()
        // The seeded name is still stored, which shows the refused save wrote nothing, not even
        // the fields that were valid.
        assertEquals("محل الأمل", stored()!!.shopName)
        compose.onNodeWithText("رمز PIN").performScrollTo().performTextInput("1234")
        compose.onNodeWithText("حفظ الإعدادات").performScrollTo().performClick()
        // Polls the row because the save goes through the view model's coroutines.
        until { stored()?.shopName == "محل النور" }
        val saved = stored()!!
        assertEquals(listOf(5, true, "1234"), listOf(saved.defaultGraceDays, saved.isPinEnabled, saved.pinCode))
        compose.onNodeWithText("محل النور").assertExists()

        // Dark mode is written at once and keeps the saved fields.
        switchOf("الوضع الداكن").performScrollTo().performClick()
        until { stored()!!.isDarkMode }
        assertEquals("محل النور", stored()!!.shopName)
    }

    @Test
    fun demoDataResetAndAllDataClearedAfterConfirmation() {
        dbValue { expenseDao().insertExpense(Expense(title = "مصروف الاختبار", amount = 10.0)) }
        show { SettingsScreen(it) }

        compose.onNodeWithText("استعادة البيانات التجريبية").performScrollTo().performClick()
        compose.onNodeWithText("إلغاء").performClick()
        assertEquals(1, dbValue { expenseDao().getAllExpenses().first() }.size)
        compose.onNodeWithText("استعادة البيانات التجريبية").performScrollTo().performClick()
        compose.onNodeWithText("تأكيد").performClick()
        // The restore leaves five expenses, and the check below shows the inserted one is not
        // among them, so the restore replaces rather than adds.
        until { dbValue { expenseDao().getAllExpenses().first() }.size == 5 }
        val demoExpenses = dbValue { expenseDao().getAllExpenses().first() }
        assertTrue(demoExpenses.none { it.title == "مصروف الاختبار" })

        compose.onNodeWithText("مسح كافة البيانات").performScrollTo().performClick()
        compose.onNodeWithText("تأكيد").performClick()
        // Waits on the product table alone, then checks that customers and expenses are empty too.
        until { dbValue { productDao().getAllProducts().first() }.isEmpty() }
        assertEquals(0, dbValue { customerDao().getAllCustomers().first().size + expenseDao().getAllExpenses().first().size })
    }
}
