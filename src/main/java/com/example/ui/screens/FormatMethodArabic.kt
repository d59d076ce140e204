/*
 * The Arabic name of a payment method key, as the payment dialog labels it. An unknown key is
 * shown as it is.
 */
package com.example.ui.screens

fun formatMethodArabic(method: String): String = when (method) {
    "CASH" -> "نقداً (كاش)"
    "INSTAPAY" -> "إنستاباي (InstaPay)"
    "VODAFONE_CASH" -> "فودافون كاش"
    "BANK_TRANSFER" -> "تحويل بنكي"
    else -> method
}
