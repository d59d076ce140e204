/*
 * Drives the expenses screen with a real view model and an emptied database. Rows are seeded
 * through the DAOs with dbValue, and everything after that is done through the UI. Saving and
 * filtering go through the view model's coroutines and Room's threads, so each step waits with
 * await or until before it reads the store again.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.model.Expense
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpensesScreenTest : ScreenTestBase() {

    /**
     * Takes one snapshot of the stored expenses. first() returns the flow's first emission, so
     * each call reads the table as it stands at that moment.
     */
    private fun expenses() = dbValue { expenseDao().getAllExpenses().first() }

    @Test
    fun categoryChipsFilterTheList() {
        dbValue {
            expenseDao().insertExpense(Expense(title = "إيجار المحل", category = "إيجار", amount = 5000.0))
            expenseDao().insertExpense(Expense(title = "فاتورة كهرباء", category = "كهرباء", amount = 800.0))
        }
        show { ExpensesScreen(it) }
        await(hasText("فاتورة كهرباء"))

        // onNodeWithText matches the whole text by default, so this finds the chip and not the
        // expense title that starts with the same word.
        compose.onNodeWithText("إيجار").performClick()
        await(hasText("فاتورة كهرباء"), gone = true)
        compose.onNodeWithText("إيجار المحل").assertExists()
        // A second click on the selected chip clears the filter.
        compose.onNodeWithText("إيجار").performClick()
        await(hasText("فاتورة كهرباء"))
    }

    @Test
    fun addEditAndDeleteExpensesThroughTheForm() {
        // The returned id is kept for two later checks: that editing updates this row in place,
        // and that deleting the other expense leaves this one.
        val storedId = dbValue { expenseDao().insertExpense(Expense(title = "فاتورة كهرباء", category = "كهرباء", amount = 800.0)) }
        show { ExpensesScreen(it) }
        await(hasText("فاتورة كهرباء"))

        // Add: without a title the form refuses and nothing is stored.
        compose.onNodeWithText("مصروف جديد").performClick()
        compose.onNodeWithText("المبلغ المدفوع *").performTextInput("1200")
        compose.onNodeWithText("حفظ المصروف").performClick()
        compose.onNodeWithText("يرجى إدخال بيان المصروف ومبلغ أكبر من الصفر").assertExists()
        assertEquals(1, expenses().size)
        compose.onNodeWithText("بيان المصروف *").performTextInput("راتب موظف")
        // Clearing first makes the stored category exactly the typed text, because
        // performTextInput adds to whatever the field already holds.
        compose.onNodeWithText("فئة المصروف").performTextClearance()
        compose.onNodeWithText("فئة المصروف").performTextInput("رواتب")
        compose.onNodeWithText("حفظ المصروف").performClick()
        await(hasText("راتب موظف"))
        val added = expenses().single { it.title == "راتب موظف" }
        assertEquals("رواتب" to 1200.0, added.category to added.amount)

        // Edit the stored one's amount: same id, new amount.
        compose.onNode(hasContentDescription("تعديل") and hasAnySibling(hasText("فاتورة كهرباء"))).performClick()
        compose.onNodeWithText("المبلغ المدفوع *").performTextClearance()
        compose.onNodeWithText("المبلغ المدفوع *").performTextInput("950")
        compose.onNodeWithText("حفظ المصروف").performClick()
        // Polls the store itself, because the edit changes no title that await could watch for.
        until { expenses().single { it.id == storedId }.amount == 950.0 }

        // Delete the added one.
        compose.onNode(hasContentDescription("حذف") and hasAnySibling(hasText("راتب موظف"))).performClick()
        await(hasText("راتب موظف"), gone = true)
        // One id is left and it equals the seeded one, which also shows the edit added no row.
        assertEquals(listOf(storedId), expenses().map { it.id })
    }
}
