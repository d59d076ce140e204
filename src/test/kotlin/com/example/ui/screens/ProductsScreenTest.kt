/*
 * Takes one product through edit, add and delete on the products screen, checking the product DAO
 * after each step. A refused save is checked against the stored row. An accepted save is checked
 * against the whole stored Product, which shows the fields the form did not touch are kept.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.model.Product
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductsScreenTest : ScreenTestBase() {

    @Test
    fun editAddAndDeleteProductsThroughTheForm() {
        val storedId = dbValue { productDao().insertProduct(Product(name = "شاشة", category = "أجهزة", cashPrice = 13000.0, installmentPrice = 15500.0)) }
        show { ProductsScreen(it) }
        await(hasText("شاشة"))

        // Edit: an emptied name is refused and the row stays as it was; a new name is saved on the same id.
        compose.onNodeWithContentDescription("تعديل").performClick()
        compose.onNodeWithText("اسم المنتج *").performTextClearance()
        compose.onNodeWithText("حفظ المنتج").performClick()
        compose.onNodeWithText("يرجى إدخال اسم المنتج وسعر كاش أكبر من الصفر").assertExists()
        assertEquals("شاشة", dbValue { productDao().getProductById(storedId)!!.name })
        compose.onNodeWithText("اسم المنتج *").performTextInput("شاشة 55")
        compose.onNodeWithText("حفظ المنتج").performClick()
        await(hasText("شاشة 55"))
        // Comparing the whole Product (id, name, category, cash price, installment price) shows
        // that only the name changed.
        assertEquals(Product(storedId, "شاشة 55", "أجهزة", 13000.0, 15500.0), dbValue { productDao().getProductById(storedId) })

        // Add: the installment price falls back to the cash price when left empty.
        compose.onNodeWithText("منتج جديد").performClick()
        compose.onNodeWithText("اسم المنتج *").performTextInput("ثلاجة")
        compose.onNodeWithText("السعر الكاش *").performTextInput("9000")
        compose.onNodeWithText("حفظ المنتج").performClick()
        await(hasText("ثلاجة"))
        // first() gives the current list, and single fails if the new product was stored twice or
        // not at all.
        val added = dbValue { productDao().getAllProducts().first() }.single { it.name == "ثلاجة" }
        // A delta of 0.0 requires exactly 9000.
        assertEquals(9000.0, added.installmentPrice, 0.0)

        // Delete the added one; the edited one stays.
        compose.onNode(hasContentDescription("حذف") and hasAnySibling(hasText("ثلاجة"))).performClick()
        await(hasText("ثلاجة"), gone = true)
        assertEquals(listOf(storedId), dbValue { productDao().getAllProducts().first() }.map { it.id })
    }
}
