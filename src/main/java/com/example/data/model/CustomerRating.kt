/*
 * Three customer rating levels, each carrying a display label in Arabic.
 */
package com.example.data.model

enum class CustomerRating(val arabicLabel: String) {
    COMMITTED("ملتزم بالسداد"),
    OCCASIONALLY_LATE("متأخر أحياناً"),
    DEFAULTED("متعثر")
}
