/*
 * A customer's contact, identity and guarantor details; the optional text fields default to empty
 * strings.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to the clock time at which the object is built.
 */
@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val fullName: String,
    val phone: String,
    val secondaryPhone: String = "",
    val nationalId: String = "",
    val address: String = "",
    val job: String = "",
    val guarantorName: String = "",
    val guarantorPhone: String = "",
    val guarantorNationalId: String = "",
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
