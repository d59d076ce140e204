/*
 * Defines the products table. Each item keeps separate cash and installment prices, and a stock
 * count that starts at one.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class Product(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val category: String,
    val cashPrice: Double,
    val installmentPrice: Double,
    val stockQuantity: Int = 1,
    val serialOrImei: String = "",
    val description: String = ""
)
