/*
 * Holds shop-wide settings: contact details, default profit rate, late fee and grace days, a
 * reminder message template with brace placeholders, PIN lock and dark mode. Every field has a
 * default, so calling the constructor with no arguments yields a complete record.
 */
package com.example.data.model

data class ShopSettings(
    val id: Int = 1,
    val shopName: String = "قسّطلي للأجهزة والتقسيط",
    val shopPhone: String = "01023456789",
    val shopAddress: String = "القاهرة - مصر",
    val commercialReg: String = "سجل تجاري 89234",
    val defaultProfitRate: Double = 20.0,
    val defaultLateFee: Double = 0.0,
    val defaultGraceDays: Int = 3,
    val whatsappTemplate: String = "مرحباً يا {الاسم}، نود تذكيرك بموعد قسط {المنتج} المستحق بقيمة {المبلغ} ج.م والمستحق بتاريخ {الموعد}. المبلغ المتبقي طرفكم {المتبقي} ج.م. شكراً لتعاملكم مع {المحل}.",
    val isPinEnabled: Boolean = false,
    val pinCode: String = "",
    val isDarkMode: Boolean = false
)
