/*
 * Shows the shop's products and stock as a list of cards, with a button that opens a form to add a
 * product and an edit button on each card that opens the same form filled with that product. The
 * form refuses to save without a name and a cash price above zero; saving and deleting go through
 * the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.Product
import com.example.ui.components.ArabicFormatters
import com.example.ui.components.amountToText
import com.example.ui.theme.QestliTheme
import com.example.ui.theme.emeraldPrimary
import com.example.ui.viewmodel.QestliViewModel

@Composable
fun ProductsScreen(viewModel: QestliViewModel) {
    val products by viewModel.allProducts.collectAsState()
    // Set by a card's edit button; a non-null value opens the form filled with that product.
    val editingProduct = remember { mutableStateOf<Product?>(null) }
    var showAddForm by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Text(
                "المنتجات والمخزون",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp)
            )
            Text(
                "${products.size} منتج مسجل",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            if (products.isEmpty()) {
                Text(
                    "لا توجد منتجات مسجلة بعد",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 24.dp).align(Alignment.CenterHorizontally)
                )
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 88.dp)
                ) {
                    val itemContent = ProductItemContent(products, viewModel, editingProduct)
                    items(
                        count = products.size,
                        key = ProductItemsKey({ it.id }, products),
                        contentType = ProductItemsContentType(ProductItemsNullContentType, products)
                    ) { index -> itemContent(this, index) }
                }
            }
        }

        ExtendedFloatingActionButton(
            onClick = { showAddForm = true },
            containerColor = emeraldPrimary,
            contentColor = Color.White,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = "منتج جديد")
            Spacer(Modifier.width(6.dp))
            Text("منتج جديد", fontWeight = FontWeight.Bold)
        }
    }

    val productToEdit = editingProduct.value
    if (showAddForm || productToEdit != null) {
        ProductFormDialog(
            product = productToEdit,
            onDismiss = {
                showAddForm = false
                editingProduct.value = null
            },
            onSave = { product ->
                viewModel.saveProduct(product)
                showAddForm = false
                editingProduct.value = null
            }
        )
    }
}

/**
 * One product: name, category, both prices, stock and serial, with edit and delete buttons.
 */
@Composable
fun ProductCardItem(product: Product, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Inventory2, contentDescription = null, tint = emeraldPrimary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(product.name, fontWeight = FontWeight.Bold)
                Text(product.category, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    "كاش: ${ArabicFormatters.formatEgp(product.cashPrice)} • تقسيط: ${ArabicFormatters.formatEgp(product.installmentPrice)}",
                    fontSize = 12.sp
                )
                Text(
                    "المخزون: ${product.stockQuantity}" + if (product.serialOrImei.isNotBlank()) " • ${product.serialOrImei}" else "",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = "تعديل", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "حذف", modifier = Modifier.size(18.dp), tint = QestliTheme.colors.overdueContent)
            }
        }
    }
}

/**
 * Add or edit form. A null product starts empty; otherwise the fields start from it and the saved
 * copy keeps its id. Validation happens on press: a blank name or a cash price not above zero sets
 * the error and leaves the form open.
 */
@Composable
private fun ProductFormDialog(product: Product?, onDismiss: () -> Unit, onSave: (Product) -> Unit) {
    var name by remember { mutableStateOf(product?.name ?: "") }
    var category by remember { mutableStateOf(product?.category ?: "") }
    var cashPrice by remember { mutableStateOf(product?.cashPrice?.let { amountToText(it) } ?: "") }
    var installmentPrice by remember { mutableStateOf(product?.installmentPrice?.let { amountToText(it) } ?: "") }
    var stock by remember { mutableStateOf(product?.stockQuantity?.toString() ?: "1") }
    var serial by remember { mutableStateOf(product?.serialOrImei ?: "") }
    var description by remember { mutableStateOf(product?.description ?: "") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (product == null) "إضافة منتج جديد" else "تعديل المنتج", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("اسم المنتج *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(category, { category = it }, label = { Text("الفئة") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    cashPrice, { cashPrice = it }, label = { Text("السعر الكاش *") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    installmentPrice, { installmentPrice = it }, label = { Text("سعر التقسيط") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    stock, { stock = it }, label = { Text("الكمية بالمخزون") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(serial, { serial = it }, label = { Text("السيريال / IMEI") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description, { description = it }, label = { Text("الوصف") }, maxLines = 2, modifier = Modifier.fillMaxWidth())
                errorMessage?.let { Text(it, color = QestliTheme.colors.overdueContent, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val cash = cashPrice.toDoubleOrNull() ?: 0.0
                    if (name.isBlank() || cash <= 0) {
                        errorMessage = "يرجى إدخال اسم المنتج وسعر كاش أكبر من الصفر"
                    } else {
                        val fields = Product(
                            name = name.trim(),
                            category = category.trim(),
                            cashPrice = cash,
                            installmentPrice = installmentPrice.toDoubleOrNull() ?: cash,
                            stockQuantity = stock.toIntOrNull() ?: 1,
                            serialOrImei = serial.trim(),
                            description = description.trim()
                        )
                        onSave(product?.let { fields.copy(id = it.id) } ?: fields)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary)
            ) {
                Text("حفظ المنتج", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء") }
        }
    )
}
