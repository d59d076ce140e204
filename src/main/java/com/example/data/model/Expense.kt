/*
 * One recorded expense held as an immutable value.
 */
package com.example.data.model

/**
 * Only title and amount must be given; expenseDate defaults to the clock time in epoch
 * milliseconds at construction, and paymentMethod defaults to CASH.
 */
data class Expense(
    val id: Long = 0,
    val title: String,                           // عنوان المصروف
    val category: String = "نثريات",             // فئة المصروف
    val amount: Double,                          // المبلغ المدفوع
    val expenseDate: Long = System.currentTimeMillis(), // تاريخ المصروف
    val paymentMethod: String = "CASH",          // طريقة الدفع
    val receiptOrRefNumber: String = "",         // رقم الإيصال أو المعرف (اختياري)
    val notes: String = ""                       // ملاحظات إضافية
)
